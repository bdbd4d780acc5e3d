package com.meldavel.kidio.backend.plugins

import com.meldavel.kidio.backend.security.JwtService
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt

/**
 * JWT-Anmeldung für die Routen in authenticate { }; ohne gültiges Token antworten sie 401.
 * Der Principal trägt den userId-Claim.
 */
fun Application.configureSecurity(jwtService: JwtService) {
    install(Authentication) {
        jwt {
            verifier(jwtService.verifier)
            validate { credential ->
                if (credential.payload.getClaim(JwtService.USER_ID_CLAIM).asString() != null) JWTPrincipal(credential.payload) else null
            }
        }
    }
}
