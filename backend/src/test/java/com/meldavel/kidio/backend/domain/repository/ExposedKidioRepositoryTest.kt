/*
 * Runs the database-backed repository against a PostgreSQL database named kidio_test and against
 * Redis. Both are initialised once for the whole class with the same factories the server uses.
 * The tests rely on the seeded tasks t1 and t2 and on default_user. They write into the shared
 * database without removing anything afterwards, so each test either uses fixed seed ids or makes
 * its ids unique with random UUIDs.
 */
package com.meldavel.kidio.backend.domain.repository

import com.meldavel.kidio.backend.ImportedTask
import com.meldavel.kidio.backend.data.database.DatabaseFactory
import com.meldavel.kidio.backend.data.database.DatabaseFactory.dbQuery
import com.meldavel.kidio.backend.data.database.RedisFactory
import com.meldavel.kidio.backend.data.database.ScreentimeTable
import io.ktor.server.config.MapApplicationConfig
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.selectAll
import org.junit.BeforeClass
import org.junit.Test
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Against the real PostgreSQL (database kidio_test) and Redis, set up as the server does. */
class ExposedKidioRepositoryTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun initStorage() {
            // Only storage.database is set in this config, so every other storage setting is left
            // to the factories.
            val config = MapApplicationConfig("storage.database" to "kidio_test")
            DatabaseFactory.init(config)
            // Redis is set up too, because the screen-time reads under test go through the cache.
            RedisFactory.init(config)
        }
    }

    private val repository = ExposedKidioRepository()

    @Test
    fun seeded_tasks_come_back_with_answer_and_reward() = runBlocking {
        assertEquals("27" to 10, repository.getTaskAnswerAndReward("t1"))
        assertEquals("56" to 15, repository.getTaskAnswerAndReward("t2"))
        assertTrue(repository.getAllTasks().map { it.id }.containsAll(listOf("t1", "t2")))
    }

    @Test
    fun update_is_seen_by_the_next_cached_read() = runBlocking {
        // The test reads the current value first, so it holds whatever earlier runs left in the
        // shared database. The read after the write checks that the cache does not return the old
        // value.
        val before = repository.getScreentime("default_user")
        repository.updateScreentime("default_user", before + 60)
        assertEquals(before + 60, repository.getScreentime("default_user"))
    }

    @Test
    fun new_screentime_rows_get_no_shared_fixed_pin() = runBlocking {
        // Three fresh random ids cannot exist yet, so each updateScreentime call has to create a
        // new row.
        val ids = List(3) { "pin-${UUID.randomUUID()}" }
        ids.forEach { repository.updateScreentime(it, 600) }
        val pins = dbQuery {
            ScreentimeTable.selectAll().where { ScreentimeTable.userId inList ids }.map { it[ScreentimeTable.parentPin] }
        }
        // The check passes when at least two of the three rows got different pins. If all three
        // pins were identical, the set would have size 1.
        assertTrue(pins.toSet().size > 1)
    }

    @Test
    fun seeded_password_is_stored_hashed_and_still_logs_in() = runBlocking {
        val user = repository.findByUsername("default_user")!!
        // The test checks that the stored hash differs from the plain password, and that the
        // BCrypt check accepts 1234 but rejects the near miss 12345.
        assertNotEquals("1234", user.passwordHash)
        assertTrue(repository.verifyPassword("1234", user.passwordHash))
        assertFalse(repository.verifyPassword("12345", user.passwordHash))
    }

    @Test
    fun upsert_inserts_then_updates_under_the_same_id() = runBlocking {
        val task = ImportedTask(
            id = "test-upsert", subject = "Mathematik", minAge = 8, maxAge = 9,
            question = "Was ist 2 + 2?", options = listOf("3", "4"), correctAnswer = "4"
        )
        // Both calls use the id test-upsert and both must return true. The reads below show the
        // second call replaced the question, options, answer and reward; single would throw if two
        // tasks carried that id.
        assertTrue(repository.upsertTask(task))
        assertTrue(repository.upsertTask(task.copy(question = "Was ist 2 + 3?", options = listOf("5", "6"), correctAnswer = "5", rewardMinutes = 7)))
        assertEquals("5" to 7, repository.getTaskAnswerAndReward("test-upsert"))
        assertEquals(listOf("5", "6"), repository.getAllTasks().single { it.id == "test-upsert" }.options)
    }
}
