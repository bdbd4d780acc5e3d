package com.meldavel.kidio.backend.data.database

import org.jetbrains.exposed.sql.Table

/**
 *Table-Mapping für die Quiz-Fragen innerhalb des Systems.
 *
 * @property question Die eigentliche Quizfrage des aktuellen datensatzes.
 * @property options Die Wahlmöglichkeiten, gespeichert als komma-separierter String.
 * @property correctAnswer Die korrekte Lösung des aktuellen datensatzes.
 * @property rewardMinutes Bildschirmzeit-Belohnung in Minuten für eine korrekte Antwort
 */
object TasksTable : Table("tasks") {
    val id = varchar("id", 50)
    val question = text("question")
    /**
     * All options share one string, so a single option cannot contain a comma itself.
     */
    val options = text("options")
    val correctAnswer = varchar("correct_answer", 255)
    val rewardMinutes = integer("reward_minutes")

    /**
     * Ids like "t1" must be unique, so inserting an existing id fails.
     */
    override val primaryKey = PrimaryKey(id)
}
