package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * earnedMinutes is the task's reward when the answer is correct, else 0.
 */
@Serializable
data class TaskVerifyResponse(val isCorrect: Boolean, val earnedMinutes: Int)
