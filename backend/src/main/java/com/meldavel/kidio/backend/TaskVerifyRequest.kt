package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/v1/tasks/verify.
 */
@Serializable
data class TaskVerifyRequest(val taskId: String, val selectedAnswer: String)
