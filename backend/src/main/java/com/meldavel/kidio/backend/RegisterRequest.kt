/*
 * Serializable registration payload carrying account, family, child-age and parent-PIN fields.
 */
package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val passwordPlain: String,
    val familyName: String,
    val childAge: Int,
    val parentPin: String
)
