/*
 * Serializable payload holding a token, user id, family name and child age.
 */
package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val userId: String, val familyName: String, val childAge: Int)
