/*
 * One parsed quiz item; both parsers set correctAnswer to the text of one of its options.
 */
package com.meldavel.kidio.backend.ingestion

data class ParsedH5PTask(
    val id: String,
    val title: String,
    val library: String,
    val question: String,
    val options: List<String>,
    val correctAnswer: String,
    val license: String = "CC BY-SA 4.0",
    val sourceUrl: String? = null
)
