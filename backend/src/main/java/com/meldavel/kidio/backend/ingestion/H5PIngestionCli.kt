/*
 * Pulls content items from a ZUM API client, turns each into parsed H5P tasks, and writes them as
 * ImportedTask records through a KidioRepository, counting the writes the repository reports as
 * successful. Embedded JSON content is tried first, and the .h5p archive is downloaded and parsed
 * only when that yields no tasks. main takes connection settings from environment variables and
 * the subject and limit from command-line arguments. It then connects to PostgreSQL and adds any
 * missing TasksTable columns before running a single batch.
 */
package com.meldavel.kidio.backend.ingestion

import com.meldavel.kidio.backend.ImportedTask
import com.meldavel.kidio.backend.data.database.TasksTable
import com.meldavel.kidio.backend.domain.repository.ExposedKidioRepository
import com.meldavel.kidio.backend.domain.repository.KidioRepository
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import java.io.ByteArrayInputStream

object H5PIngestionCli {

    /**
     * runBlocking holds the calling thread until every client call and write has finished, then
     * returns importedCount.
     */
    fun ingestBatch(
        repository: KidioRepository,
        client: ZumApiClient = ZumApiClient(),
        subject: String? = null,
        limit: Int = 50
    ): Int = runBlocking {
        var importedCount = 0

        // Discovery loop over supported ZUM content items
        val supportedItems = client.fetchLiveOerItems(subject = subject, limit = limit)

        for (item in supportedItems) {
            // Check if ZUM embedded the full H5P interactive json document in the cms JSON response
            val rawJson = item.jsonContent
            // Items without a library are parsed as multiple choice.
            val library = item.library ?: "H5P.MultiChoice"

            var parsedList: List<ParsedH5PTask> = emptyList()
            if (rawJson != null) {
                parsedList = H5PParser.parseAllTasks(
                    contentJson = rawJson,
                    library = library,
                    taskId = item.id,
                    title = item.title,
                    license = item.license,
                    sourceUrl = item.downloadUrl
                )
            }
            // The fallback runs when there was no embedded JSON or it produced no tasks, and only
            // for URLs ending in .h5p, matched case-insensitively.
            if (parsedList.isEmpty() && item.downloadUrl.endsWith(".h5p", ignoreCase = true)) {
                // Check if downloadUrl is a direct pointer to an .h5p ZIP package archive stream
                val binaryData = client.downloadH5P(item.downloadUrl)
                if (binaryData != null) {
                    val parsed = H5PParser.parseH5PZip(
                        inputStream = ByteArrayInputStream(binaryData),
                        taskId = item.id,
                        sourceUrl = item.downloadUrl
                    )
                    // ZIP parsing yields at most one task, so a null result leaves the item with
                    // nothing to write.
                    if (parsed != null) parsedList = listOf(parsed)
                }
            }

            // Write parsed interactive activities through the repository
            for (parsedTask in parsedList) {
                // The age range depends only on the item, so every task from one item gets the
                // same range.
                val (minAge, maxAge) = ZumApiClient.mapGradeToAgeRange(item.gradeLevel)

                // A task with exactly two options, one of them "Wahr", is typed TRUE_FALSE, e.g.
                // ["Wahr", "Falsch"]; ["Wahr", "Falsch", "Nein"] stays MULTIPLE_CHOICE. A missing
                // task sourceUrl falls back to the item's downloadUrl.
                val domainTask = ImportedTask(
                    id = parsedTask.id,
                    externalSource = "zum.de",
                    sourceUrl = parsedTask.sourceUrl ?: item.downloadUrl,
                    license = parsedTask.license,
                    subject = ZumApiClient.mapSubject(item.subject),
                    minAge = minAge,
                    maxAge = maxAge,
                    taskType = if (parsedTask.options.size == 2 && parsedTask.options.contains("Wahr")) "TRUE_FALSE" else "MULTIPLE_CHOICE",
                    question = parsedTask.question,
                    options = parsedTask.options,
                    correctAnswer = parsedTask.correctAnswer,
                    rewardMinutes = 5
                )

                // Only writes that upsertTask reports as true are counted and logged.
                if (repository.upsertTask(domainTask)) {
                    importedCount++
                    println("  -> [Importiert] ${domainTask.id} (${domainTask.subject}, ${domainTask.minAge}-${domainTask.maxAge}): \"${domainTask.question.take(30)}...\"")
                }
            }
        }

        println("Ingestion completed: $importedCount tasks successfully imported/updated.")
        importedCount
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println("=== Kidio H5P/ZUM Ingestion Tool ===")

        val host = System.getenv("DB_HOST") ?: "localhost"
        val port = System.getenv("DB_PORT") ?: "5432"
        val dbName = System.getenv("DB_NAME") ?: "kidio_db"
        val user = System.getenv("DB_USER") ?: "kidio_admin"
        val pass = System.getenv("DB_PASSWORD") ?: "<DB_PASSWORD>"

        // Optional args parsing (e.g. --subject=math --limit=100)
        var targetSubject: String? = null
        var targetLimit = 50

        // Unknown arguments are ignored and a repeated flag keeps its last value; "--limit=abc"
        // fails toIntOrNull and resets the limit to 50.
        args.forEach { arg ->
            if (arg.startsWith("--subject=")) {
                targetSubject = arg.substringAfter("--subject=")
            } else if (arg.startsWith("--limit=")) {
                targetLimit = arg.substringAfter("--limit=").toIntOrNull() ?: 50
            }
        }

        val url = "jdbc:postgresql://$host:$port/$dbName"
        println("Connecting to database: $url")

        val database = Database.connect(
            url = url,
            driver = "org.postgresql.Driver",
            user = user,
            password = pass
        )

        // The schema step must run before ingestBatch so that task writes find their table and
        // columns.
        transaction(database) {
            SchemaUtils.createMissingTablesAndColumns(TasksTable)
        }

        // The default ZumApiClient is used here, so only the subject and limit come from the
        // command line.
        ingestBatch(
            repository = ExposedKidioRepository(),
            subject = targetSubject,
            limit = targetLimit
        )
    }
}
