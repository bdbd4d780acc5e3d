package com.meldavel.kidio.backend.security

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import java.security.SecureRandom

/**
 * Stellt die JWTs aus, die die geschützten Routen verlangen, und prüft sie.
 * Der Schlüssel wird je Instanz zufällig erzeugt: Tokens gelten nur für die Instanz,
 * die sie ausgestellt hat, also bis zum Neustart des Servers.
 */
class JwtService {
    private val algorithm = Algorithm.HMAC256(ByteArray(32).also { SecureRandom().nextBytes(it) })

    val verifier: JWTVerifier = JWT.require(algorithm).withIssuer(ISSUER).build()

    fun generateToken(userId: String): String =
        JWT.create().withIssuer(ISSUER).withClaim(USER_ID_CLAIM, userId).sign(algorithm)

    companion object {
        const val ISSUER = "kidio-backend"
        const val USER_ID_CLAIM = "userId"
    }
}
