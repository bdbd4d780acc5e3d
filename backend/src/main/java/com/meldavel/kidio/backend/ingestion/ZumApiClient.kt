/*
 * Turns H5P quiz pages from a ZUM-Apps style server into ZumOerItem records, falling back to a
 * built-in question list when live scraping yields nothing. fetchLiveOerItems walks numbered
 * listing pages and collects app IDs from links, then hands each ID to fetchAppDetails.
 * fetchAppDetails reads the page's embedded Drupal settings JSON, keeps only MultiChoice,
 * TrueFalse and QuestionSet content, and derives subject, grade and license. Every HTML request
 * goes through fetchString, which folds any failure into null. The companion's mapSubject
 * normalises subject names for both the live and the curated paths, and mapGradeToAgeRange turns a
 * grade into an age span.
 */
package com.meldavel.kidio.backend.ingestion

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client for fetching educational OER content directly from apps.zum.de,
 * with parsing of the Drupal settings (H5PIntegration) and a fallback
 * of curated educational data.
 */
class ZumApiClient(
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
    // ZUM_BASE_URL zeigt den Client auf einen anderen Server, z. B. den Stand-in unter stubs/zum
    private val baseUrl: String = System.getenv("ZUM_BASE_URL") ?: "https://apps.zum.de"
) {
    /**
     * isLenient lets parseToJsonElement accept loosely formatted JSON from the page rather than
     * failing on it.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Downloads an .h5p file from the given URL.
     */
    fun downloadH5P(downloadUrl: String): ByteArray? {
        // Any failure, such as a malformed URL, a timeout or an I/O error, is caught below, so
        // callers only ever see bytes or null.
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(downloadUrl))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "Mozilla/5.0 (compatible; KidioBot/1.0; +https://crawler.example)")
                .GET()
                .build()

            // The whole body is buffered in memory as one array, so file size is bounded only by
            // what the server sends within the 15-second timeout.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
            // Only an exact 200 counts as success. Redirects are followed by the client before
            // this check, but a 204 or a 206 still returns null, and unlike the exception path it
            // logs no warning.
            if (response.statusCode() == 200) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            println("WARNUNG: Download fehlgeschlagen für $downloadUrl: ${e.message}")
            null
        }
    }

    /**
     * Scrapes the apps.zum.de listing pages and extracts H5P MultiChoice, TrueFalse and
     * QuestionSet items from each app page. Falls back to the curated items if nothing was found.
     */
    fun fetchLiveOerItems(subject: String? = null, limit: Int = 50, maxPages: Int = 5): List<ZumOerItem> {
        // Items are collected in discovery order. The limit is checked both per page and per app,
        // so the list never grows past it.
        val results = mutableListOf<ZumOerItem>()
        // IDs already visited on an earlier page are skipped, so an app linked from several
        // listing pages is fetched only once.
        val seenAppIds = mutableSetOf<String>()

        println("[ZUM-Apps Live] Starte Live-Abfrage auf apps.zum.de (Fach: ${subject ?: "Alle Fächer"}, Limit: $limit)...")

        // Pages are zero-based: with maxPages = 5 the loop requests page=0 through page=4. With
        // limit = 0 the first check breaks at once, and the curated fallback is then also asked
        // for zero items.
        for (page in 0 until maxPages) {
            if (results.size >= limit) break

            // A null or blank subject requests the unfiltered listing. Otherwise the subject is
            // URL-encoded into the keys parameter, so "Heimat & Sachkunde" becomes
            // "Heimat+%26+Sachkunde".
            val searchUrl = if (subject.isNullOrBlank()) {
                "$baseUrl/apps?page=$page"
            } else {
                val encodedSubject = URLEncoder.encode(subject, "UTF-8")
                "$baseUrl/apps?keys=$encodedSubject&page=$page"
            }

            // A page that fails to load is logged and skipped, and the loop moves on to the next
            // page number instead of stopping.
            val html = fetchString(searchUrl)
            if (html != null) {
                // Find all unique, not yet seen app IDs e.g. href="/apps/712"
                val regex = Regex("""href=["']/apps/(\d+)["']""")
                // distinct() runs before the seen-filter, so a listing that links /apps/712 twice
                // yields "712" only once.
                val appIds = regex.findAll(html)
                    .map { it.groupValues[1] }
                    .distinct()
                    .filter { it !in seenAppIds }
                    .toList()

                // A loaded page with no new IDs is taken as the end of the listing, and later
                // pages are not requested.
                if (appIds.isEmpty()) {
                    println("[ZUM-Apps Live] Keine weiteren Apps auf Seite $page gefunden.")
                    break
                }

                for (appId in appIds) {
                    if (results.size >= limit) break
                    // The ID is marked as seen before its details are fetched, so an app that
                    // fails or is skipped as unsupported is not retried on later pages.
                    seenAppIds.add(appId)

                    val item = fetchAppDetails(appId, subject)
                    if (item != null) {
                        results.add(item)
                        println("[ZUM-Apps Live] App #$appId erfasst: \"${item.title}\" (${item.library ?: "H5P"}) [Fach: ${item.subject}]")
                    }
                }
            } else {
                println("[ZUM-Apps Live] Warnung: Seite $page konnte nicht geladen werden ($searchUrl)")
            }
        }

        if (results.isEmpty()) {
            println("[ZUM-Apps Live] Keine Live-Inhalte gefunden oder Seite nicht erreichbar. Nutze kuratierte OER-Fallback-Daten.")
            return getCuratedOerItems(subject, limit)
        }

        println("[ZUM-Apps Live] ${results.size} interaktive Aufgaben erfolgreich von apps.zum.de geladen.")
        return results
    }

    /**
     * Any missing step in the chain (page fetch, settings script, JSON parse, h5p, H5PIntegration,
     * contents, a content entry, library type, jsonContent) returns null, and the caller simply
     * drops that app.
     */
    private fun fetchAppDetails(appId: String, fallbackSubject: String?): ZumOerItem? {
        val appUrl = "$baseUrl/apps/$appId"
        val html = fetchString(appUrl) ?: return null

        // Drupal settings JSON embedded in the page
        val scriptRegex = Regex("""data-drupal-selector="drupal-settings-json">([^<]+)<""")
        // The capture stops at the first "<", so settings JSON that contains a literal "<" is cut
        // short and then fails to parse below.
        val match = scriptRegex.find(html) ?: return null
        val jsonStr = match.groupValues[1]

        val drupalSettings = try {
            // The cast sits inside the try, so a valid JSON array or primitive is rejected the
            // same way as a parse error.
            json.parseToJsonElement(jsonStr) as JsonObject
        } catch (e: Exception) {
            return null
        }

        val h5p = drupalSettings["h5p"]?.jsonObject ?: return null
        val integration = h5p["H5PIntegration"]?.jsonObject ?: return null
        val contents = integration["contents"]?.jsonObject ?: return null
        // The content entry keyed "cid-<appId>" is preferred. If it is absent, the first entry in
        // contents is used, whatever its key.
        val contentObj = contents["cid-$appId"]?.jsonObject ?: contents.values.firstOrNull()?.jsonObject ?: return null

        // A missing library becomes "", which matches none of the three names below and is
        // therefore skipped. The match is a case-insensitive substring test, so a versioned name
        // that contains "MultiChoice" passes.
        val library = contentObj["library"]?.jsonPrimitive?.contentOrNull ?: ""
        // Only MultiChoice, TrueFalse and QuestionSet are supported
        if (!library.contains("MultiChoice", ignoreCase = true) &&
            !library.contains("TrueFalse", ignoreCase = true) &&
            !library.contains("QuestionSet", ignoreCase = true)
        ) {
            return null // Skip slider puzzles, drag-and-drops, flashcards etc.
        }

        val jsonContent = contentObj["jsonContent"]?.jsonPrimitive?.contentOrNull ?: return null
        val metadata = contentObj["metadata"]?.jsonObject
        // Title sources are tried in order: metadata title, then the HTML <title> text before any
        // "|", then a generated name. For "<title>Brüche | Portal</title>" the second source
        // yields "Brüche".
        val title = metadata?.get("title")?.jsonPrimitive?.contentOrNull
            ?: Regex("""<title>(.*?)(?:\|.*)?</title>""").find(html)?.groupValues?.get(1)?.trim()
            ?: "ZUM App #$appId"

        // The metadata license code decides the final string.
        val rawLicense = metadata?.get("license")?.jsonPrimitive?.contentOrNull
        // "U" or a missing or blank value becomes "CC BY-SA 4.0". Any value containing "CC" is
        // kept unchanged. Anything else, such as "PD", becomes "CC BY-SA 4.0 (PD)".
        val license = when {
            rawLicense == "U" || rawLicense.isNullOrBlank() -> "CC BY-SA 4.0"
            rawLicense.contains("CC", ignoreCase = true) -> rawLicense
            else -> "CC BY-SA 4.0 ($rawLicense)"
        }

        // Without an exportUrl the app page itself is stored as downloadUrl, so downloadH5P would
        // fetch HTML rather than an .h5p archive.
        val exportUrl = contentObj["exportUrl"]?.jsonPrimitive?.contentOrNull ?: appUrl

        // Extract subject and grade from HTML tags/taxonomy if listed
        val tags = Regex("""href="[^"]*(?:taxonomy|fach|tags|schulstufe)[^"]*"[^>]*>([^<]+)<""").findAll(html)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotBlank() }
            .toList()

        // Tags from taxonomy, fach, tags or schulstufe links are the first choice. The subject the
        // search used comes second and the title last.
        val inferredSubject = inferSubject(title, tags, fallbackSubject)
        val inferredGrade = inferGrade(title, tags)

        return ZumOerItem(
            id = "zum-$appId",
            title = title,
            subject = inferredSubject,
            gradeLevel = inferredGrade,
            downloadUrl = exportUrl,
            license = license,
            library = library,
            jsonContent = jsonContent
        )
    }

    /**
     * Returns the first tag that maps to a known subject. For tags ["Klasse 5", "Mathe"], "Klasse
     * 5" maps to itself and is not in the list, while "Mathe" maps to "Mathematik" and is
     * returned.
     */
    private fun inferSubject(title: String, tags: List<String>, fallbackSubject: String?): String {
        for (tag in tags) {
            val normalized = mapSubject(tag)
            // An exact canonical name maps to itself, so the list check is what accepts such a
            // tag; other tags count only if mapSubject changed them.
            if (normalized != tag || tag in listOf("Mathematik", "Deutsch", "Sachunterricht", "Englisch", "Biologie", "Geographie", "Geschichte", "Chemie", "Physik", "Musik", "Kunst", "Informatik")) {
                // The first qualifying tag wins, so the order in which links appear on the page
                // decides between conflicting subjects.
                return normalized
            }
        }
        // mapSubject always returns some string, so this and the title path never yield null. An
        // unrecognised title comes back trimmed with its first letter capitalised.
        if (!fallbackSubject.isNullOrBlank()) return mapSubject(fallbackSubject)
        return mapSubject(title)
    }

    /**
     * Searches all tags plus the title as one space-joined string. An explicit "N. Klasse" or "N.
     * Schuljahr" beats any stage keyword.
     */
    private fun inferGrade(title: String, tags: List<String>): Int? {
        val combined = (tags + title).joinToString(" ")
        // The first match in the joined text wins: "5. Klasse bis 7. Klasse" yields 5. The dot is
        // required, so "Klasse 5" does not match here.
        val gradeMatch = Regex("""\b(\d+)\.\s*(?:Klasse|Schuljahr)\b""", RegexOption.IGNORE_CASE).find(combined)
        if (gradeMatch != null) {
            // toIntOrNull guards against digit runs too long for an Int, which yield null instead
            // of throwing.
            return gradeMatch.groupValues[1].toIntOrNull()
        }
        // Stage keywords map to a representative grade: primary to 3, lower secondary to 6, upper
        // secondary or Gymnasium/Abitur to 10. Branch order matters, because text naming both
        // Grundschule and Gymnasium yields 3.
        return when {
            combined.contains("Primarstufe", ignoreCase = true) || combined.contains("Grundschule", ignoreCase = true) -> 3
            // Word boundary so that "Sekundarstufe II" or "Sek II" is not taken for stage one
            Regex("""Sek(?:undarstufe)? I\b""", RegexOption.IGNORE_CASE).containsMatchIn(combined) -> 6
            combined.contains("Sekundarstufe II", ignoreCase = true) || combined.contains("Sek II", ignoreCase = true) || combined.contains("Gymnasium", ignoreCase = true) || combined.contains("Abitur", ignoreCase = true) -> 10
            else -> null
        }
    }

    /**
     * Shared by the listing and app-page fetches. Non-200 statuses and every exception both become
     * null, so callers cannot tell a 404 from a network error.
     */
    private fun fetchString(url: String): String? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "Mozilla/5.0 (compatible; KidioBot/1.0; +https://crawler.example)")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "de-DE,de;q=0.9,en;q=0.8")
                .GET()
                .build()

            // The body is decoded as UTF-8 regardless of any charset the server declares.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
            // Only 200 counts as success, matching downloadH5P.
            if (response.statusCode() == 200) response.body() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns a built-in list of curated interactive questions, optionally filtered
     * by subject and limited in size.
     */
    fun getCuratedOerItems(subject: String? = null, limit: Int = 20): List<ZumOerItem> {
        // The list is rebuilt on each call. Multiple-choice entries carry "question" plus an
        // "answers" array with correct flags, while the true/false entry carries "question" and a
        // single boolean "correct".
        val rawItems = listOf(
            // Mathematik
            ZumOerItem(
                id = "zum-math-001",
                title = "Grundrechenarten: Multiplikation 3. Klasse",
                subject = "Mathematik",
                gradeLevel = 3,
                downloadUrl = "https://apps.zum.de/api/h5p/math-001.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Was ist das Ergebnis von <strong>6 &times; 8</strong>?</p>",
                      "answers": [
                        {"text": "42", "correct": false},
                        {"text": "48", "correct": true},
                        {"text": "54", "correct": false},
                        {"text": "56", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            ZumOerItem(
                id = "zum-math-002",
                title = "Zahlenraum bis 100: Addition",
                subject = "Mathematik",
                gradeLevel = 2,
                downloadUrl = "https://apps.zum.de/api/h5p/math-002.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Berechne: 34 + 28</p>",
                      "answers": [
                        {"text": "52", "correct": false},
                        {"text": "62", "correct": true},
                        {"text": "64", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            ZumOerItem(
                id = "zum-math-003",
                title = "Geometrie: Formen erkennen",
                subject = "Mathematik",
                gradeLevel = 4,
                downloadUrl = "https://apps.zum.de/api/h5p/math-003.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Ein Quadrat hat vier gleich lange Seiten und vier rechte Winkel.</p>",
                      "correct": true
                    }
                """.trimIndent()
            ),
            // Deutsch
            ZumOerItem(
                id = "zum-de-001",
                title = "Wortarten: Nomen erkennen",
                subject = "Deutsch",
                gradeLevel = 2,
                downloadUrl = "https://apps.zum.de/api/h5p/de-001.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Welches der folgenden W&ouml;rter ist ein <strong>Nomen (Namenwort)</strong>?</p>",
                      "answers": [
                        {"text": "schnell", "correct": false},
                        {"text": "laufen", "correct": false},
                        {"text": "Schule", "correct": true},
                        {"text": "sch&ouml;n", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            ZumOerItem(
                id = "zum-de-002",
                title = "Rechtschreibung: Doppel-s oder ss",
                subject = "Deutsch",
                gradeLevel = 4,
                downloadUrl = "https://apps.zum.de/api/h5p/de-002.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Wie wird das Wort richtig geschrieben? &bdquo;Der Flu... ist tief.&ldquo;</p>",
                      "answers": [
                        {"text": "Flus", "correct": false},
                        {"text": "Fluss", "correct": true},
                        {"text": "Fluß", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            // Sachunterricht
            ZumOerItem(
                id = "zum-sach-001",
                title = "Natur & Tiere: Winterschlaf",
                subject = "Sachunterricht",
                gradeLevel = 3,
                downloadUrl = "https://apps.zum.de/api/h5p/sach-001.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Welches dieser Tiere h&auml;lt einen echten <strong>Winterschlaf</strong>?</p>",
                      "answers": [
                        {"text": "Igel", "correct": true},
                        {"text": "Eichh&ouml;rnchen", "correct": false},
                        {"text": "Amsel", "correct": false},
                        {"text": "Fuchs", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            ZumOerItem(
                id = "zum-sach-002",
                title = "Planetensystem: Sonnennähe",
                subject = "Sachunterricht",
                gradeLevel = 4,
                downloadUrl = "https://apps.zum.de/api/h5p/sach-002.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>Welcher Planet ist der Sonne am n&auml;chsten?</p>",
                      "answers": [
                        {"text": "Venus", "correct": false},
                        {"text": "Mars", "correct": false},
                        {"text": "Merkur", "correct": true},
                        {"text": "Jupiter", "correct": false}
                      ]
                    }
                """.trimIndent()
            ),
            // Englisch
            ZumOerItem(
                id = "zum-eng-001",
                title = "English Vocabulary: Colors & Animals",
                subject = "Englisch",
                gradeLevel = 4,
                downloadUrl = "https://apps.zum.de/api/h5p/eng-001.h5p",
                license = "CC BY-SA 4.0",
                jsonContent = """
                    {
                      "question": "<p>What is the English word for &bdquo;Hund&ldquo;?</p>",
                      "answers": [
                        {"text": "Cat", "correct": false},
                        {"text": "Dog", "correct": true},
                        {"text": "Bird", "correct": false},
                        {"text": "Rabbit", "correct": false}
                      ]
                    }
                """.trimIndent()
            )
        )

        // The requested subject is normalised the same way as scraped ones, so "mathe" filters to
        // "Mathematik". A blank subject maps to a blank string, and no filtering happens.
        val targetSubject = subject?.let { mapSubject(it) }
        // Filtering runs before take(limit), so a limit counts only matching items, and a negative
        // limit makes take throw.
        return rawItems
            .filter { targetSubject.isNullOrBlank() || it.subject.equals(targetSubject, ignoreCase = true) }
            .take(limit)
    }

    companion object {
        /**
         * Maps raw subject string from the ZUM-Apps HTML/JSON to a clean, user-friendly subject name.
         */
        fun mapSubject(raw: String): String {
            // Lowercasing uses the default locale, and trimming makes padded input such as "
            // Deutsch " match.
            val lower = raw.lowercase().trim()
            return when {
                lower.contains("mathe") || lower.contains("geometr") -> "Mathematik"
                lower.contains("deutsch") || lower.contains("german") -> "Deutsch"
                lower.contains("sach") || lower.contains("hsu") || lower.contains("natur") || lower.contains("heimat") -> "Sachunterricht"
                lower.contains("englisch") || lower.contains("english") -> "Englisch"
                // This is a plain substring test, so any raw value containing "bio" anywhere, not
                // just at the start, maps to Biologie.
                lower.contains("bio") -> "Biologie"
                lower.contains("geo") || lower.contains("erdkunde") -> "Geographie"
                lower.contains("gesch") -> "Geschichte"
                lower.contains("chemie") -> "Chemie"
                lower.contains("physik") -> "Physik"
                lower.contains("musik") -> "Musik"
                lower.contains("kunst") -> "Kunst"
                lower.contains("informatik") -> "Informatik"
                else -> raw.trim().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
        }

        /**
         * Maps an educational grade level (Schulstufe) to a standard recommended age range in years.
         */
        fun mapGradeToAgeRange(grade: Int?): Pair<Int, Int> {
            return when (grade) {
                1 -> 6 to 7
                2 -> 7 to 8
                3 -> 8 to 9
                4 -> 9 to 10
                5 -> 10 to 11
                6 -> 11 to 12
                7 -> 12 to 13
                8 -> 13 to 14
                9 -> 14 to 15
                10 -> 15 to 16
                11, 12, 13 -> 16 to 18
                else -> 6 to 12 // Default child range
            }
        }
    }
}
