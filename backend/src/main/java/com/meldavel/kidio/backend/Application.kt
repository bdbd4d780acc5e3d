/*
 * Starts a Netty server on port 8080 whose module sets up the database and Redis from the
 * application config. It then installs JSON content negotiation and builds one JwtService, which
 * it passes to both the JWT authentication and the API routes.
 */
package com.meldavel.kidio.backend

import com.meldavel.kidio.backend.data.database.DatabaseFactory
import com.meldavel.kidio.backend.data.database.RedisFactory
import com.meldavel.kidio.backend.domain.repository.ExposedKidioRepository
import com.meldavel.kidio.backend.plugins.configureRouting
import com.meldavel.kidio.backend.plugins.configureSecurity
import com.meldavel.kidio.backend.security.JwtService
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation

/**
 * Startet den Server auf Port 8080. Die Speicher-Einstellungen kommen aus den
 * Umgebungsvariablen DB_* und REDIS_*, sonst gelten die Standardwerte der Factories.
 */
fun main() {
    embeddedServer(Netty, port = 8080, module = Application::module).start(wait = true)
}

fun Application.module() {
    // Both storage factories are set up before any route is registered, so the repository already
    // has its backends when the first request arrives.
    DatabaseFactory.init(environment.config)
    RedisFactory.init(environment.config)
    install(ContentNegotiation) {
        json()
    }
    // One instance must serve both security and routing, because its signing key is random per
    // instance. A token signed by a second instance would fail verification.
    val jwtService = JwtService()
    configureSecurity(jwtService)
    configureRouting(ExposedKidioRepository(), jwtService)
}
