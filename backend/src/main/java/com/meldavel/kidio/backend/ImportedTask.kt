/*
 * Plain data holder for one imported task: its question, answer options, correct answer, subject
 * and age range.
 */
package com.meldavel.kidio.backend

/**
 * Callers that omit source, license, task type or reward get the defaults below, with a reward of
 * 5.
 */
data class ImportedTask(
    val id: String,
    val externalSource: String = "zum.de",
    val sourceUrl: String? = null,
    val license: String = "CC BY-SA 4.0",
    val subject: String,
    val minAge: Int,
    val maxAge: Int,
    val taskType: String = "MULTIPLE_CHOICE",
    val question: String,
    val options: List<String>,
    val correctAnswer: String,
    val rewardMinutes: Int = 5
)
