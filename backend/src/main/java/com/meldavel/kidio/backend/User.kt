package com.meldavel.kidio.backend

/**
 * A login account; passwordHash is compared by the repository's verifyPassword.
 */
data class User(val id: String, val username: String, val passwordHash: String)
