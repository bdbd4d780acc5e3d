package com.meldavel.kidio.backend.data.database

import io.ktor.server.config.ApplicationConfig
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig

/**
 * Die Redis Factory kümmert sich um den Aufbau einer Verbindung zum Redis Server .
 */
object RedisFactory {

    // Jedis Verbindungs-Pool, wird erst in init() erzeugt
    private var jedisPool: JedisPool? = null

    /**
     * Initialisiert den Redis Connection Pool mit den vorgebenen Hostnamen und der Portnummer.
     * Berücksichtigt Umgebungsvariablen vor den Konfigurationswerten.
     */
    fun init(config: ApplicationConfig) {
        val host = System.getenv("REDIS_HOST") ?: config.propertyOrNull("storage.redisHost")?.getString() ?: "localhost"
        // A non-numeric port makes toInt throw NumberFormatException, so init fails before any
        // pool exists.
        val port = (System.getenv("REDIS_PORT") ?: config.propertyOrNull("storage.redisPort")?.getString() ?: "6379").toInt()

        // At most 32 connections are open at once. Idle ones beyond 8 are closed, and 2 are kept
        // ready.
        val poolConfig = JedisPoolConfig().apply {
            maxTotal = 32 //Erlaubte Maximalanzahl von Verbindungen
            maxIdle = 8
            minIdle = 2
        }

        // Erzeuge den Verbindungspool
        jedisPool = JedisPool(poolConfig, host, port)
    }

    /**
     * Anfordern einer Redis-Verbindung aus dem Pool
     */
    fun getResource(): Jedis {
        // init must run first. Each Jedis returns to the pool only when closed.
        return jedisPool?.resource ?: throw IllegalStateException("Redis Verbindungspool ist nicht initzialisiert")

    }
}
