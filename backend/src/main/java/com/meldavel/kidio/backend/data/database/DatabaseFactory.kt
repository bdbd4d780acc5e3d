package com.meldavel.kidio.backend.data.database

import at.favre.lib.crypto.bcrypt.BCrypt
import io.ktor.server.config.ApplicationConfig
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Die DatabaseFactory ist für die Inittialisierung der Datenbankverbindung
 * und Bereitstellung asynchroner Transaktionsblöcke zuständig.
 */
object DatabaseFactory {


    /**
     * Inittialisiert die Datenbankverbindung und legt fehlende Tabellen an.
     * Bei leeren Tabellen werden hier initiale System-Daten eingefügt.
     *
     * @param config Die applikationsinternen Konfiguratiosnwerte.
     */

    fun init(config: ApplicationConfig){
        //Dynamisches Auslesen der Datenbank-Konfigurationen
        val driverClassName = config.propertyOrNull("storage.driverClassName")?.getString() ?: "org.postgresql.Driver"
        // Each setting takes an environment variable first, then the config file, then the
        // default. A variable set to an empty string still wins.
        val host = System.getenv("DB_HOST") ?: config.propertyOrNull("storage.host")?.getString() ?: "localhost"
        val port = System.getenv("DB_PORT") ?: config.propertyOrNull("storage.port")?.getString() ?: "5432"
        val dbName = System.getenv("DB_NAME") ?: config.propertyOrNull("storage.database")?.getString() ?: "kidio_db"
        val username = System.getenv("DB_USER") ?: config.propertyOrNull("storage.username")?.getString() ?: "postgres"
        val password = System.getenv("DB_PASSWORD") ?: config.propertyOrNull("storage.password")?.getString() ?: "postgres"

        //Zusammensetzen der finalen JDBC-Verbindungs-URL
        val jdbcURL = "jdbc:postgresql://$host:$port/$dbName"

        //Aufbau der Datenbankverbindung über Exposed
        val database = Database.connect(
            url = jdbcURL,
            driver = driverClassName,
            user = username,
            password = password
        )

        // Schema creation and all seed inserts share one transaction, so an exception in any step
        // aborts the block and init throws.
        transaction(database) {
            // Only missing tables are created. Existing tables keep their columns even when these
            // definitions change.
            SchemaUtils.create(TasksTable, ScreentimeTable, UserTable)


            //Initiale Daten in die Datenbank schreiben, falls diese noch nicht exitieren
            if (TasksTable.selectAll().empty()) {
                // Each table is seeded only when it has no rows, so restarts add no duplicates and
                // a table with any row is left untouched.
                TasksTable.insert {
                    it[TasksTable.id] = "t1"
                    it[TasksTable.question] = "Was ist 12 + 15?"
                    it[TasksTable.options] = "25,27,30,22"
                    // The answer must equal one comma-separated entry of options exactly, e.g.
                    // "27" within "25,27,30,22".
                    it[TasksTable.correctAnswer] = "27"
                    it[TasksTable.rewardMinutes] = 10
                }

                TasksTable.insert {
                    it[TasksTable.id] = "t2"
                    it[TasksTable.question] = "Was ist 8 x 7?"
                    it[TasksTable.options] = "54,56,64,48"
                    it[TasksTable.correctAnswer] = "56"
                    it[TasksTable.rewardMinutes] = 15
                }
            }






            if (ScreentimeTable.selectAll().empty()) {
                ScreentimeTable.insert {
                    it[ScreentimeTable.userId] = "default_user"
                    // 1800 seconds is 30 minutes of starting screen time.
                    it[ScreentimeTable.remainingSeconds] = 1800
                    it[ScreentimeTable.parentPin] = "1234"
                }
            }

            // Initialisierung eines Standarts-Testkontos, falls die Tabelle leer ist
            if (UserTable.selectAll().empty()) {
                UserTable.insert {
                    // Matches the userId of the screentime seed row.
                    it[UserTable.id] = "default_user"
                    it[UserTable.username] = "default_user"
                    // Stored as a BCrypt hash; the password stays "1234"
                    it[UserTable.passwordHash] = BCrypt.withDefaults().hashToString(12, "1234".toCharArray())
                }
            }
        }



    }

    /**
     * Führt eine Datenbankabfrage oder Transaktion im IO-Dispatcher aus.
     * Nutzt newSuspendedTransaction, um den aufrufenden Thread nicht zu blockieren.
     */

    //Führt einen Datenbank-Querie in einem IO-Thread-Pool aus
    suspend fun <T> dbQuery(block: suspend () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }
}
