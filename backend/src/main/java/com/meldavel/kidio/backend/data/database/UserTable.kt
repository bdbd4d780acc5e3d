package com.meldavel.kidio.backend.data.database

import org.jetbrains.exposed.sql.Table

/**
 *Table-Mapping für die User-Daten innerhalb des systems.
 *
 *@property id Eindeutige Id des Nutzers.
 *@property username Eindeutiger Anmeldename des Nutzers.
 *@property passwordHash Hash-Wert des Passworts
 */
object UserTable : Table("users") {
    /**
     * Ids are limited to 36 characters, fewer than user_screentime.user_id allows.
     */
    val id = varchar("id", 36)
    /**
     * A second row with the same username is rejected by the database.
     */
    val username =  varchar("username", 50).index(isUnique = true)// Der Benutzername muss einmalig sein!
    val passwordHash = varchar("password_hash", 255)

    override val primaryKey = PrimaryKey(id)
}
