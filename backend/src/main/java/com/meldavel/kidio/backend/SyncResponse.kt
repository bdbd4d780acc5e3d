package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * Remaining screen time after a sync, never below 0; isBlocked once it is 0.
 */
@Serializable
data class SyncResponse(val remainingSeconds: Int, val isBlocked: Boolean)
