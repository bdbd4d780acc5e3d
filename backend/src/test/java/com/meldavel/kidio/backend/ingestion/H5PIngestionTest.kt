/*
 * Tests the ingestion path from three sides: batch import into the in-memory repository when the
 * site is unreachable, and fetching items from a small local HTTP server that serves a listing
 * page and one app page. The third side is the parser rules for question sets, multiple choice,
 * true/false and .h5p ZIP archives. The tests need no outside network: the fallback test points at
 * localhost port 1, and the fetch test binds a free loopback port.
 */
package com.meldavel.kidio.backend.ingestion

import com.meldavel.kidio.backend.domain.repository.InMemoryKidioRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class H5PIngestionTest {

    @Test
    fun ingestBatch_falls_back_to_curated_items_when_the_site_answers_nothing() = runBlocking {
        val repository = InMemoryKidioRepository()
        // The base URL is localhost port 1, where the test expects no server. The live fetch
        // therefore yields nothing and the batch falls back to the curated items.
        val count = H5PIngestionCli.ingestBatch(repository, ZumApiClient(baseUrl = "http://localhost:1"))

        // The count must equal the whole curated list for limit 50, so every curated item has to
        // reach the repository.
        assertEquals(ZumApiClient().getCuratedOerItems(limit = 50).size, count)
        // single also checks that zum-math-001 was stored exactly once.
        val task = repository.getAllTasks().single { it.id == "zum-math-001" }
        assertEquals("Was ist das Ergebnis von 6 × 8?", task.question)
        assertEquals(listOf("42", "48", "54", "56"), task.options)
        assertEquals("48" to 5, repository.getTaskAnswerAndReward("zum-math-001"))
    }

    @Test
    fun fetchLiveOerItems_reads_listing_and_app_page() {
        val content = """{"question":"<p>Was ist 3 + 4?</p>","answers":[{"text":"7","correct":true}]}"""
        val settings = """{"h5p":{"H5PIntegration":{"contents":{"cid-7":{"library":"H5P.MultiChoice 1.16",
            "jsonContent":${JsonPrimitive(content)},"metadata":{"title":"Plus bis 10","license":"CC BY"}}}}}}"""
            .replace("<", "\\u003c")
        // Only two paths exist. The listing links to /apps/7, and that page carries the title, two
        // taxonomy links and the settings JSON inside the drupal-settings-json script tag.
        val pages = mapOf(
            "/apps" to """<ul><li><a href="/apps/7">Plus bis 10</a></li></ul>""",
            "/apps/7" to """<title>Plus bis 10 | ZUM-Apps</title><a href="/taxonomy/term/1">Sachunterricht</a>
                <a href="/taxonomy/term/2">3. Klasse</a><script type="application/json"
                data-drupal-selector="drupal-settings-json">$settings</script>"""
        )
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]?.toByteArray()
            // Unknown paths get 404 with length -1, which tells HttpServer to send no body.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            // The expected id zum-7 matches the app path /apps/7, and grade level 3 matches the
            // link text 3. Klasse.
            val item = ZumApiClient(baseUrl = "http://localhost:${server.address.port}").fetchLiveOerItems(limit = 1).single()
            assertEquals("zum-7", item.id)
            assertEquals("H5P.MultiChoice 1.16", item.library)
            assertEquals("Sachunterricht", item.subject)
            assertEquals(3, item.gradeLevel)
            assertEquals(content, item.jsonContent)
        } finally {
            // The server stops in finally, so a failed assertion still frees the port; 0 means no
            // wait for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun parser_rules() {
        // A QuestionSet is unrolled into one task per question; TrueFalse gives Wahr/Falsch
        val questionSet = """{"questions":[
            {"library":"H5P.MultiChoice 1.16","params":{"question":"Welches Wort ist ein Verb?",
                "answers":[{"text":"Haus","correct":false},{"text":"laufen","correct":true}]}},
            {"library":"H5P.TrueFalse 1.8","params":{"question":"Schnell ist ein Nomen.","correct":"false"}}]}"""
        // Each inner question gets the parent id plus -q and its 1-based position, so qs yields
        // qs-q1 and qs-q2.
        val tasks = H5PParser.parseAllTasks(questionSet, library = "H5P.QuestionSet 1.20", taskId = "qs")
        assertEquals(listOf("qs-q1", "qs-q2"), tasks.map { it.id })
        assertEquals("laufen", tasks[0].correctAnswer)
        assertEquals(listOf("Wahr", "Falsch"), tasks[1].options)
        // The TrueFalse value "false" maps to the option Falsch.
        assertEquals("Falsch", tasks[1].correctAnswer)

        // A MultiChoice without a correct answer is rejected
        val noCorrect = """{"question":"Was ist 1 + 1?","answers":[{"text":"3","correct":false}]}"""
        assertTrue(H5PParser.parseAllTasks(noCorrect).isEmpty())

        // An .h5p ZIP: library and title from h5p.json, the task from content/content.json
        val zip = ByteArrayOutputStream()
        // use closes the stream, which finishes the archive before its bytes are read below.
        // Reading earlier would give an incomplete ZIP.
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("h5p.json"))
            out.write("""{"title":"Igel","mainLibrary":"H5P.TrueFalse"}""".toByteArray())
            out.putNextEntry(ZipEntry("content/content.json"))
            out.write("""{"question":"<p>Der Igel h&auml;lt Winterschlaf.</p>","correct":"true"}""".toByteArray())
        }
        val fromZip = H5PParser.parseH5PZip(ByteArrayInputStream(zip.toByteArray()), taskId = "zip")!!
        assertEquals("H5P.TrueFalse", fromZip.library)
        assertEquals("Igel", fromZip.title)
        // The paragraph tags are stripped and the entity &auml; becomes ä, while "true" maps to
        // the answer Wahr.
        assertEquals("Der Igel hält Winterschlaf.", fromZip.question)
        assertEquals("Wahr", fromZip.correctAnswer)
    }
}
