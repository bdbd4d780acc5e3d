package com.meldavel.kidio.backend.data.database

import org.jetbrains.exposed.sql.Table

/**
 *Table, welches die kindbezogenen Bildschirmeinstellungen speichert.
 * @property userId Die Nutzer-Id die als Primärschlüssel einmalig sein muss.
 * @property remainingSeconds Die aktuelle figürbare Restzeit des Kindes in Sekunden.
 * @property parentPin Der Zugriffscode für den Elternzugriff.
 */

object ScreentimeTable : Table("user_screentime") {
    /**
     * This is the primary key, so each user has at most one screen-time row.
     */
    val userId = varchar("user_id", 50)
    /**
     * Counts seconds, while task rewards are stored in minutes.
     */
    val remainingSeconds = integer("remaining_seconds")
    val parentPin = varchar("parent_pin", 10)


    override val primaryKey = PrimaryKey(userId)
}
