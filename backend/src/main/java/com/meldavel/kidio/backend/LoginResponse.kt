package com.meldavel.kidio.backend

import kotlinx.serialization.Serializable

/**
 * Answer to a successful login: the JWT for the protected routes and the user it belongs to.
 */
@Serializable
data class LoginResponse(val token: String, val userId: String)
