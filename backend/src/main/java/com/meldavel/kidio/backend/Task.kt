package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * A quiz task as the app lists it; the correct answer is not part of it.
 */
@Serializable
data class Task(val id: String, val question: String, val options: List<String>, val rewardMinutes: Int)
