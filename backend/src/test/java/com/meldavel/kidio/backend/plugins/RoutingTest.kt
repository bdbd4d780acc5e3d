/*
 * Runs the real routing and JWT security inside Ktor's test application against a fresh
 * InMemoryKidioRepository. Each test therefore starts from the seed data: default_user with
 * password 1234 and 1800 seconds, plus tasks t1 and t2. Helpers build the module like the server
 * does, but without storage setup, post raw JSON with an optional bearer token, and log in as
 * default_user. Each test logs in first and passes the token to the protected routes.
 */
package com.meldavel.kidio.backend.plugins

import com.meldavel.kidio.backend.LoginResponse
import com.meldavel.kidio.backend.SyncResponse
import com.meldavel.kidio.backend.TaskVerifyResponse
import com.meldavel.kidio.backend.domain.repository.InMemoryKidioRepository
import com.meldavel.kidio.backend.security.JwtService
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import org.junit.Test
import kotlin.test.assertEquals

class RoutingTest {

    /**
     * ContentNegotiation must be installed here because configureRouting does not install it. The
     * same JwtService goes to security and routing, since its key is random per instance.
     */
    private fun ApplicationTestBuilder.setUp() = application {
        install(ContentNegotiation) { json() }
        val jwtService = JwtService()
        configureSecurity(jwtService)
        configureRouting(InMemoryKidioRepository(), jwtService)
    }

    private suspend fun HttpClient.postJson(path: String, body: String, token: String? = null): HttpResponse =
        post(path) {
            // Without a token no Authorization header is sent, and the protected routes answer
            // that with 401.
            token?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    private suspend fun HttpClient.login(password: String) =
        postJson("/api/v1/auth/login", """{"username":"default_user","password":"$password"}""")

    @Test
    fun login_gives_a_token_that_opens_tasks() = testApplication {
        setUp()
        // A wrong password and a request with no token both get 401.
        assertEquals(HttpStatusCode.Unauthorized, client.login("falsch").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v1/tasks").status)

        val login = Json.decodeFromString<LoginResponse>(client.login("1234").bodyAsText())
        assertEquals("default_user", login.userId)
        assertEquals(HttpStatusCode.OK, client.get("/api/v1/tasks") { bearerAuth(login.token) }.status)
    }

    @Test
    fun correct_answer_credits_reward_minutes_as_seconds() = testApplication {
        setUp()
        val token = Json.decodeFromString<LoginResponse>(client.login("1234").bodyAsText()).token

        val verify = client.postJson("/api/v1/tasks/verify", """{"taskId":"t2","selectedAnswer":"56"}""", token)
        assertEquals(15, Json.decodeFromString<TaskVerifyResponse>(verify.bodyAsText()).earnedMinutes)

        val sync = client.postJson("/api/v1/screentime/sync", """{"userId":"default_user","usedSecondsSinceLastSync":0}""", token)
        // The sync reports 0 used seconds, so it only reads back the balance: 1800 starting
        // seconds plus 15 minutes as 900 seconds gives 2700.
        assertEquals(1800 + 15 * 60, Json.decodeFromString<SyncResponse>(sync.bodyAsText()).remainingSeconds)

        val unknown = client.postJson("/api/v1/tasks/verify", """{"taskId":"nope","selectedAnswer":"1"}""", token)
        // An unknown task id gives 404 even with a valid token.
        assertEquals(HttpStatusCode.NotFound, unknown.status)
    }
}
