/*
 * Registers the /api/v1 endpoints: an open health check and login, and, behind JWT authentication,
 * the task list, answer verification and screen-time sync. Login looks up the user, checks the
 * password against the stored hash and returns a token from the shared JwtService. Verification
 * and sync both read and then write the same per-user seconds counter through the repository:
 * rewards raise it and reported usage lowers it.
 */
package com.meldavel.kidio.backend.plugins

import com.meldavel.kidio.backend.LoginRequest
import com.meldavel.kidio.backend.LoginResponse
import com.meldavel.kidio.backend.SyncRequest
import com.meldavel.kidio.backend.SyncResponse
import com.meldavel.kidio.backend.TaskVerifyRequest
import com.meldavel.kidio.backend.TaskVerifyResponse
import com.meldavel.kidio.backend.domain.repository.KidioRepository
import com.meldavel.kidio.backend.security.JwtService
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing

/**
 * Die API unter /api/v1. ContentNegotiation installiert, wer die Anwendung aufbaut.
 */
fun Application.configureRouting(repository: KidioRepository, jwtService: JwtService) {
    routing {
        route("/api/v1") {
            get("/health") {
                call.respondText("Kidio Backend läuft!")
            }

            post("/auth/login") {
                val request = call.receive<LoginRequest>()
                val user = repository.findByUsername(request.username)
                // An unknown username and a wrong password end in the same bare 401, so the
                // response does not say which check failed.
                if (user != null && repository.verifyPassword(request.password, user.passwordHash)) {
                    call.respond(LoginResponse(jwtService.generateToken(user.id), user.id))
                } else {
                    call.respond(HttpStatusCode.Unauthorized)
                }
            }

            authenticate {
                get("/tasks") {
                    call.respond(repository.getAllTasks())
                }

                post("/tasks/verify") {
                    val request = call.receive<TaskVerifyRequest>()
                    // A null from the repository means the task id is unknown. The handler then
                    // answers 404 before any answer is compared.
                    val (correctAnswer, rewardMinutes) = repository.getTaskAnswerAndReward(request.taskId)
                        ?: return@post call.respond(HttpStatusCode.NotFound)
                    // The comparison is exact string equality, so a value with extra spaces or
                    // different case counts as wrong and earns 0 minutes.
                    if (request.selectedAnswer != correctAnswer) {
                        return@post call.respond(TaskVerifyResponse(isCorrect = false, earnedMinutes = 0))
                    }
                    // Bildschirmzeit zählt Sekunden, die Belohnung Minuten
                    val userId = call.principal<JWTPrincipal>()!!.payload.getClaim(JwtService.USER_ID_CLAIM).asString()
                    // Example: 1800 stored seconds plus a 15-minute reward gives 1800 + 15 * 60 =
                    // 2700 seconds.
                    repository.updateScreentime(userId, repository.getScreentime(userId) + rewardMinutes * 60)
                    call.respond(TaskVerifyResponse(isCorrect = true, earnedMinutes = rewardMinutes))
                }

                post("/screentime/sync") {
                    val request = call.receive<SyncRequest>()
                    // Example: 300 seconds left and 500 reported as used gives max(0, -200) = 0.
                    // The clamped 0 is stored and isBlocked is true.
                    val remaining = maxOf(0, repository.getScreentime(request.userId) - request.usedSecondsSinceLastSync)
                    repository.updateScreentime(request.userId, remaining)
                    call.respond(SyncResponse(remainingSeconds = remaining, isBlocked = remaining == 0))
                }
            }
        }
    }
}
