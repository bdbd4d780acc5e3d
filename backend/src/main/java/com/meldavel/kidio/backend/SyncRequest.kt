package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/v1/screentime/sync: the seconds used since the last sync.
 */
@Serializable
data class SyncRequest(val userId: String, val usedSecondsSinceLastSync: Int)
