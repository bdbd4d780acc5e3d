/*
 * Turns H5P exercises, given as a ZIP package or as content.json text, into ParsedH5PTask records
 * with a cleaned question, answer options and the text of the correct answer. parseH5PZip pulls
 * h5p.json (library, title and license metadata) and content.json out of the archive and passes
 * them to parseContentJson. parseAllTasks splits a QuestionSet's questions array into numbered
 * sub-tasks and sends anything else to parseContentJson. Both pick the true/false reader or the
 * multiple-choice reader by library name, or by a "correct" key that has no "answers" beside it.
 * Every question and option text goes through stripHtml, and unparseable JSON gives null or an
 * empty list.
 */
package com.meldavel.kidio.backend.ingestion

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object H5PParser {

    /**
     * One parser is shared by every call; isLenient lets loosely written JSON through instead of
     * rejecting it.
     */
    private val json = Json { 
        ignoreUnknownKeys = true 
        isLenient = true
    }

    /**
     * Block tags such as p, br and li become a space so text from neighbouring lines does not run
     * together.
     */
    fun stripHtml(html: String): String {
        // 1. Replace structural tags with spaces
        var clean = html.replace(Regex("(?i)<(br|p|div|li|tr|h[1-6])[^>]*>"), " ")
        // Other tags like <b> or a closing </p> are deleted with no space added, so markup inside
        // a word keeps the word whole.
        clean = clean.replace(Regex("<[^>]*>"), "")
        
        // Entities are decoded only after tags are removed, so a decoded "&lt;" or "&gt;" can no
        // longer be mistaken for a tag and stripped.
        clean = clean
            .replace("&nbsp;", " ")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&times;", "×")
            .replace("&bdquo;", "„")
            .replace("&ldquo;", "“")
            .replace("&auml;", "ä")
            .replace("&Auml;", "Ä")
            .replace("&ouml;", "ö")
            .replace("&Ouml;", "Ö")
            .replace("&uuml;", "ü")
            .replace("&Uuml;", "Ü")
            .replace("&szlig;", "ß")
            // Last, so that "&amp;lt;" stays the literal text "&lt;"
            .replace("&amp;", "&")
            
        // 2. Collapse multiple spaces/newlines into single space and trim
        clean = clean.replace(Regex("\\s+([?.!,:;])"), "$1") // fix stray spaces before punctuation
        // Example: "<p>Was ist 2&nbsp;+ 2 ?</p>" becomes " Was ist 2 + 2 ?", then "Was ist 2 + 2?"
        // after the punctuation and whitespace passes.
        return clean.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Parses an H5P content.json string (e.g. MultiChoice) and returns a structured ParsedH5PTask.
     */
    fun parseContentJson(
        contentJson: String,
        library: String = "H5P.MultiChoice",
        taskId: String = "task-1",
        title: String = "H5P Task",
        license: String = "CC BY-SA 4.0",
        sourceUrl: String? = null
    ): ParsedH5PTask? {
        // Text that is not valid JSON, or whose root is not an object, makes jsonObject or the
        // parser throw, and the method returns null.
        val root = try {
            json.parseToJsonElement(contentJson).jsonObject
        } catch (e: Exception) {
            return null
        }

        return when {
            // Content such as {"question":"…","correct":"true"} is read as true/false even under
            // the default MultiChoice library, because it has "correct" and no "answers".
            library.contains("TrueFalse", ignoreCase = true) || (root.containsKey("correct") && !root.containsKey("answers")) -> {
                parseTrueFalse(root, taskId, title, library, license, sourceUrl)
            }
            else -> {
                // Any other library is tried as multiple choice, which returns null when no
                // question or answers array is found.
                parseMultiChoice(root, taskId, title, library, license, sourceUrl)
            }
        }
    }

    /**
     * Extracts all tasks from a content.json. Unrolls QuestionSet into multiple ParsedH5PTasks if needed.
     */
    fun parseAllTasks(
        contentJson: String,
        library: String = "H5P.MultiChoice",
        taskId: String = "task-1",
        title: String = "H5P Task",
        license: String = "CC BY-SA 4.0",
        sourceUrl: String? = null
    ): List<ParsedH5PTask> {
        val root = try {
            json.parseToJsonElement(contentJson).jsonObject
        } catch (e: Exception) {
            return emptyList()
        }

        // Only a QuestionSet library whose content has a "questions" key is unrolled; all other
        // content goes to parseContentJson and gives at most one task.
        if (library.contains("QuestionSet", ignoreCase = true) && root.containsKey("questions")) {
            val questionsArray = root["questions"]?.jsonArray ?: return emptyList()
            val tasks = mutableListOf<ParsedH5PTask>()
            for ((index, qElement) in questionsArray.withIndex()) {
                val qObj = qElement.jsonObject
                // A question with no library entry counts as MultiChoice, so it reaches the
                // multiple-choice reader.
                val subLibrary = qObj["library"]?.jsonPrimitive?.contentOrNull ?: "H5P.MultiChoice"
                // Questions without params are skipped, but the index still advances, so numbering
                // follows position in the array.
                val subParams = qObj["params"]?.jsonObject ?: continue
                // For example, the third question of taskId "set" titled "Quiz" becomes id
                // "set-q3" and title "Quiz #3".
                val subTaskId = "$taskId-q${index + 1}"
                
                // Check if it feels like a TrueFalse or MultiChoice based on params keys
                val isTrueFalse = subLibrary.contains("TrueFalse", ignoreCase = true) || (subParams.containsKey("correct") && !subParams.containsKey("answers"))
                // The true/false test is checked first in the when below, so a question that
                // matches both tests is read as true/false.
                val isMultiChoice = subLibrary.contains("MultiChoice", ignoreCase = true) || subParams.containsKey("answers")

                val parsed = when {
                    isTrueFalse -> parseTrueFalse(subParams, subTaskId, "$title #${index + 1}", subLibrary, license, sourceUrl)
                    isMultiChoice -> parseMultiChoice(subParams, subTaskId, "$title #${index + 1}", subLibrary, license, sourceUrl)
                    else -> null
                }

                // A sub-question that no reader accepts, or that its reader rejects, is dropped
                // without an error.
                if (parsed != null) {
                    tasks.add(parsed)
                }
            }
            return tasks
        } else {
            val task = parseContentJson(contentJson, library, taskId, title, license, sourceUrl)
            return if (task != null) listOf(task) else emptyList()
        }
    }

    private fun parseMultiChoice(
        root: JsonObject,
        taskId: String,
        title: String,
        library: String,
        license: String,
        sourceUrl: String?
    ): ParsedH5PTask? {
        // The question text comes from "question", or from "text" when "question" is missing; with
        // neither there is no task.
        val questionText = root["question"]?.jsonPrimitive?.contentOrNull ?: root["text"]?.jsonPrimitive?.contentOrNull ?: return null
        val questionClean = stripHtml(questionText)
        if (questionClean.isBlank()) return null

        val answersArray = root["answers"]?.jsonArray ?: return null
        val optionsText = mutableListOf<String>()
        var correctAnswer: String? = null

        // Options keep their source order; answers with no text, or empty after stripHtml, are
        // left out.
        for (ansElement in answersArray) {
            val ansObj = ansElement.jsonObject
            val ansText = ansObj["text"]?.jsonPrimitive?.contentOrNull ?: continue
            val ansClean = stripHtml(ansText)
            if (ansClean.isNotBlank()) {
                optionsText.add(ansClean)
                // A missing or non-boolean "correct" counts as wrong.
                val isCorrect = ansObj["correct"]?.jsonPrimitive?.booleanOrNull ?: false
                // Only the first correct answer is recorded; any later correct answers stay
                // ordinary options.
                if (isCorrect && correctAnswer == null) {
                    correctAnswer = ansClean
                }
            }
        }

        if (optionsText.isEmpty() || correctAnswer == null) return null

        return ParsedH5PTask(
            id = taskId,
            title = title,
            library = library,
            question = questionClean,
            options = optionsText,
            correctAnswer = correctAnswer,
            license = license,
            sourceUrl = sourceUrl
        )
    }

    private fun parseTrueFalse(
        root: JsonObject,
        taskId: String,
        title: String,
        library: String,
        license: String,
        sourceUrl: String?
    ): ParsedH5PTask? {
        val questionText = root["question"]?.jsonPrimitive?.contentOrNull ?: root["text"]?.jsonPrimitive?.contentOrNull ?: return null
        val questionClean = stripHtml(questionText)
        if (questionClean.isBlank()) return null

        // A boolean is used as it is, and a string counts as true only if it equals "true" in any
        // case. A missing key or JSON null defaults to true, so "False" gives false.
        val isCorrectTrue = root["correct"]?.jsonPrimitive?.let {
            if (it.booleanOrNull != null) it.boolean
            else it.contentOrNull?.equals("true", ignoreCase = true) ?: true
        } ?: true

        // The options are always these two fixed labels, and correctAnswer is set to one of them.
        val optionsText = listOf("Wahr", "Falsch")
        val correctAnswer = if (isCorrectTrue) "Wahr" else "Falsch"

        return ParsedH5PTask(
            id = taskId,
            title = title,
            library = library,
            question = questionClean,
            options = optionsText,
            correctAnswer = correctAnswer,
            license = license,
            sourceUrl = sourceUrl
        )
    }

    /**
     * Extracts h5p.json and content/content.json from a generic H5P ZIP stream.
     */
    fun parseH5PZip(
        inputStream: InputStream,
        taskId: String,
        sourceUrl: String? = null
    ): ParsedH5PTask? {
        var h5pJsonString: String? = null
        var contentJsonString: String? = null

        var entry: ZipEntry?
        val zis = ZipInputStream(inputStream)
        // Every entry is scanned, and a later match overwrites an earlier one. An archive with
        // several content.json files keeps the last one.
        while (zis.nextEntry.also { entry = it } != null) {
            val name = entry?.name ?: continue
            if (name == "h5p.json" || name.endsWith("/h5p.json")) {
                // readBytes stops at the end of the current entry, because ZipInputStream reports
                // end of stream at each entry boundary.
                h5pJsonString = zis.readBytes().toString(Charsets.UTF_8)
            } else if (name == "content/content.json" || name == "content.json" || name.endsWith("/content.json")) {
                contentJsonString = zis.readBytes().toString(Charsets.UTF_8)
            }
            zis.closeEntry()
        }

        // Without content.json there is no task, whatever h5p.json contains.
        if (contentJsonString == null) return null

        // These defaults are the same as parseContentJson's, and each h5p.json field replaces its
        // own default only.
        var library = "H5P.MultiChoice"
        var title = "H5P Task"
        var license = "CC BY-SA 4.0"

        if (h5pJsonString != null) {
            // If h5p.json is malformed, fields read before the failure keep their new values and
            // the rest keep their defaults.
            try {
                val h5pObj = json.parseToJsonElement(h5pJsonString).jsonObject
                library = h5pObj["mainLibrary"]?.jsonPrimitive?.contentOrNull ?: library
                title = h5pObj["title"]?.jsonPrimitive?.contentOrNull ?: title
                license = h5pObj["license"]?.jsonPrimitive?.contentOrNull ?: license
            } catch (e: Exception) {
                // Ignore h5p.json parsing errors, fall back to content parsing
            }
        }

        // This gives at most one task; QuestionSet content is split into sub-tasks only by
        // parseAllTasks.
        return parseContentJson(contentJsonString, library, taskId, title, license, sourceUrl)
    }
}
