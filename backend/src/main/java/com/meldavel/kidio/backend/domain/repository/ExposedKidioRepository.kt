/*
 * Serves tasks, screentime balances and user lookups from PostgreSQL through Exposed, and uses
 * Redis as a read cache for screentime only. A screentime read tries Redis first, falls back to
 * the database, then refills the cache. A write goes to the database first and then refreshes the
 * cache, and both paths use the same "screentime:<userId>" key. Task options live in one
 * comma-joined column, written by upsertTask and split back in getAllTasks, and Redis errors in
 * the screentime paths are logged rather than thrown.
 */
package com.meldavel.kidio.backend.domain.repository

import com.meldavel.kidio.backend.ImportedTask
import com.meldavel.kidio.backend.Task
import com.meldavel.kidio.backend.User
import com.meldavel.kidio.backend.data.database.DatabaseFactory.dbQuery
import com.meldavel.kidio.backend.data.database.RedisFactory
import com.meldavel.kidio.backend.data.database.ScreentimeTable
import com.meldavel.kidio.backend.data.database.TasksTable
import com.meldavel.kidio.backend.data.database.UserTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.upsert
import java.security.SecureRandom

class ExposedKidioRepository : KidioRepository {

    override suspend fun getAllTasks(): List<Task> = dbQuery {
        TasksTable.selectAll().map { row ->
            Task(
                id = row[TasksTable.id],
                question = row[TasksTable.question],
                options = row[TasksTable.options].split(",").map { it.trim() },
                rewardMinutes = row[TasksTable.rewardMinutes]
            )
        }
    }

    /**
     * Returns the correct answer paired with its reward minutes, or null when no row, or more than
     * one row, matches the id.
     */
    override suspend fun getTaskAnswerAndReward(taskId: String): Pair<String, Int>? = dbQuery {
        TasksTable.selectAll().where { TasksTable.id eq taskId }
            .map { row -> row[TasksTable.correctAnswer] to row[TasksTable.rewardMinutes] }
            .singleOrNull()
    }

    override suspend fun getScreentime(userId: String): Int {
        // 1. REDIS: Versuche den Wert aus dem Cache zu holen
        try {
            RedisFactory.getResource().use { jedis ->
                val cachedSeconds = jedis.get(screentimeKey(userId))
                if (cachedSeconds != null) {
                    println("DEBUG: Bildschirmzeit f\u00fcr $userId aus REDIS geladen: $cachedSeconds Sek")
                    // If the cached value is not a number, this throws inside the try and the
                    // catch below sends the read on to PostgreSQL.
                    return cachedSeconds.toInt()
                }
            }
        } catch (e: Exception) {
            // Falls Redis gar nicht erst angeht beim Laden
            println("WARNUNG: Konnte nicht aus Redis lesen (Postgres-Fallback genutzt): ${e.message}")
        }

        // 2. MASTER (PostgreSQL): Wert holen
        val dbSeconds = dbQuery {
            ScreentimeTable.selectAll()
                .where { ScreentimeTable.userId eq userId }
                .map { it[ScreentimeTable.remainingSeconds] }
                .singleOrNull() ?: 1800
        }

        // 3. CACHING in REDIS
        cacheScreentime(userId, dbSeconds)

        return dbSeconds
    }

    private fun screentimeKey(userId: String) = "screentime:$userId"

    /**
     * Stores the value with a one-hour expiry; failures are only logged, so callers carry on when
     * Redis is unreachable.
     */
    private fun cacheScreentime(userId: String, seconds: Int) {
        try {
            RedisFactory.getResource().use { jedis ->
                // setex speichert den Wert und setzt TTL auf 3600 Sek
                jedis.setex(screentimeKey(userId), 3600, seconds.toString())
                println("DEBUG: Bildschirmzeit f\u00fcr $userId in REDIS gecacht.")
            }
        } catch (e: Exception) {
            println("WARNUNG: Konnte Wert nicht in Redis speichern: ${e.message}")
        }
    }

    override suspend fun updateScreentime(userId: String, seconds: Int) {
        // The cache is refreshed only after this block returns, so a failed database write leaves
        // the cached value unchanged.
        dbQuery {
            // Update first and insert only when no row matched, so the PIN is set once when the
            // row is created and later updates keep it.
            val rowsUpdated = ScreentimeTable.update({ ScreentimeTable.userId eq userId }) {
                it[remainingSeconds] = seconds
            }
            if (rowsUpdated == 0) {
                // nextInt(10_000) yields 0 to 9999 and "%04d" pads it to four digits, so 42
                // becomes "0042".
                ScreentimeTable.insert {
                    it[ScreentimeTable.userId] = userId
                    it[remainingSeconds] = seconds
                    // Zufällige PIN statt einer festen, die jeder kennt
                    it[ScreentimeTable.parentPin] = "%04d".format(SecureRandom().nextInt(10_000))
                }
            }
        }
        // Cache mitziehen, sonst liefert getScreentime bis zu einer Stunde den alten Wert
        cacheScreentime(userId, seconds)
    }

    /**
     * Any failure is logged and reported as false instead of thrown, so a caller importing many
     * tasks can go on past a bad one.
     */
    override suspend fun upsertTask(task: ImportedTask): Boolean = try {
        dbQuery {
            // Inserts a new id or overwrites all five columns of an existing task.
            TasksTable.upsert {
                it[TasksTable.id] = task.id
                it[TasksTable.question] = task.question
                it[TasksTable.options] = task.options.joinToString(",")
                it[TasksTable.correctAnswer] = task.correctAnswer
                it[TasksTable.rewardMinutes] = task.rewardMinutes
            }
        }
        true
    } catch (e: Exception) {
        println("WARNUNG: Aufgabe ${task.id} konnte nicht gespeichert werden: ${e.message}")
        false
    }

    /**
     * Returns null when the username is unknown or matches more than one row.
     */
    override suspend fun findByUsername(username: String): User? = dbQuery {
        UserTable.selectAll().where { UserTable.username eq username }
            .map { User(it[UserTable.id], it[UserTable.username], it[UserTable.passwordHash]) }
            .singleOrNull()
    }
}
