package com.meldavel.kidio.backend.domain.repository

import at.favre.lib.crypto.bcrypt.BCrypt
import com.meldavel.kidio.backend.ImportedTask
import com.meldavel.kidio.backend.Task
import com.meldavel.kidio.backend.User

/**
 * Zugriff auf Aufgaben, Bildschirmzeit und Nutzerkonten.
 * Bildschirmzeit zählt Sekunden, Belohnungen zählen Minuten.
 */
interface KidioRepository {
    suspend fun getAllTasks(): List<Task>

    /** Die richtige Antwort und die Belohnung in Minuten, oder null für eine unbekannte Aufgabe. */
    suspend fun getTaskAnswerAndReward(taskId: String): Pair<String, Int>?

    suspend fun getScreentime(userId: String): Int

    suspend fun updateScreentime(userId: String, seconds: Int)

    suspend fun findByUsername(username: String): User?

    /** passwordHash ist ein BCrypt-Hash; jeder andere gespeicherte Wert, etwa Klartext, passt nie. */
    suspend fun verifyPassword(password: String, passwordHash: String): Boolean =
        BCrypt.verifyer().verify(password.toCharArray(), passwordHash).verified

    /** Legt die Aufgabe an oder überschreibt sie unter derselben Id; false, wenn das Schreiben scheitert. */
    suspend fun upsertTask(task: ImportedTask): Boolean
}
