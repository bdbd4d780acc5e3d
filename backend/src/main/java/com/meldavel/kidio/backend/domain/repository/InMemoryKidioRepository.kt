package com.meldavel.kidio.backend.domain.repository

import at.favre.lib.crypto.bcrypt.BCrypt
import com.meldavel.kidio.backend.ImportedTask
import com.meldavel.kidio.backend.Task
import com.meldavel.kidio.backend.User

/**
 * Hält alle Daten im Speicher, mit denselben Startdaten wie DatabaseFactory.
 * Für Tests und Läufe ohne PostgreSQL und Redis.
 */
class InMemoryKidioRepository : KidioRepository {

    // Aufgabe mit ihrer richtigen Antwort, in Einfügereihenfolge
    private val tasks = linkedMapOf(
        "t1" to (Task("t1", "Was ist 12 + 15?", listOf("25", "27", "30", "22"), 10) to "27"),
        "t2" to (Task("t2", "Was ist 8 x 7?", listOf("54", "56", "64", "48"), 15) to "56")
    )
    private val screentime = mutableMapOf("default_user" to 1800)
    private val users = listOf(User("default_user", "default_user", BCrypt.withDefaults().hashToString(12, "1234".toCharArray())))

    override suspend fun getAllTasks(): List<Task> = tasks.values.map { it.first }

    override suspend fun getTaskAnswerAndReward(taskId: String): Pair<String, Int>? =
        tasks[taskId]?.let { (task, correctAnswer) -> correctAnswer to task.rewardMinutes }

    // Ein unbekannter Nutzer startet wie in ExposedKidioRepository mit 1800 Sekunden
    override suspend fun getScreentime(userId: String): Int = screentime[userId] ?: 1800

    override suspend fun updateScreentime(userId: String, seconds: Int) {
        screentime[userId] = seconds
    }

    override suspend fun findByUsername(username: String): User? = users.find { it.username == username }

    override suspend fun upsertTask(task: ImportedTask): Boolean {
        tasks[task.id] = Task(task.id, task.question, task.options, task.rewardMinutes) to task.correctAnswer
        return true
    }
}
