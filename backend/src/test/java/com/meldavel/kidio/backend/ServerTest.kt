/*
 * Tests the backend's HTTP API end to end with Ktor's in-process test application and its client.
 * Each test builds its own application with JSON content negotiation, JWT security and routing
 * over a fresh `InMemoryKidioRepository`, so no data carries over between tests. The tests that
 * need a login keep the `JwtService` instance outside the application block. They use that same
 * instance to mint a bearer token, so the token matches what `configureSecurity` checks.
 */
package com.meldavel.kidio.backend

import com.meldavel.kidio.backend.domain.repository.InMemoryKidioRepository
import com.meldavel.kidio.backend.plugins.configureRouting
import com.meldavel.kidio.backend.plugins.configureSecurity
import com.meldavel.kidio.backend.security.JwtService
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Test

class ServerTest {
    @Test
    fun test_health_endpoint() = testApplication {
        application {
            install(ContentNegotiation) {
                json()
            }
            // This test sends no token, so the service only needs to exist inside the application
            // block.
            val jwtService = JwtService()
            configureSecurity(jwtService)
            configureRouting(InMemoryKidioRepository(), jwtService)
        }

        val response = client.get("/api/v1/health")
        assertEquals(HttpStatusCode.OK, response.status)
        assertTrue(response.bodyAsText().contains("Kidio Backend läuft!"))
    }
    
    @Test
    fun test_tasks_endpoint_and_verify() = testApplication {
        // This is created before `application` so that the test body and the security setup share
        // one service, and the token minted below passes authentication.
        val jwtService = JwtService()
        application {
            install(ContentNegotiation) {
                json()
            }
            configureSecurity(jwtService)
            configureRouting(InMemoryKidioRepository(), jwtService)
        }
        
        // Get JWT
        val token = jwtService.generateToken("default_user")
        
        // Fetch tasks
        val tasksResponse = client.get("/api/v1/tasks") {
            header("Authorization", "Bearer $token")
        }
        assertEquals(HttpStatusCode.OK, tasksResponse.status)
        // The assertions below rely on the fresh repository listing exactly two tasks, in a stable
        // order with "t1" first.
        val tasksJson = Json.decodeFromString<List<Task>>(tasksResponse.bodyAsText())
        assertEquals(2, tasksJson.size)
        assertEquals("t1", tasksJson[0].id)
        assertEquals("Was ist 12 + 15?", tasksJson[0].question)
        
        // Verify correct answer
        val verifyResponse = client.post("/api/v1/tasks/verify") {
            header("Authorization", "Bearer $token")
            header("Content-Type", ContentType.Application.Json.toString())
            // The body is raw JSON. The Content-Type header above is what lets ContentNegotiation
            // decode it. "27" is the correct sum for "Was ist 12 + 15?", and the route awards 10
            // minutes for it.
            setBody("""{"taskId":"t1","selectedAnswer":"27"}""")
        }
        assertEquals(HttpStatusCode.OK, verifyResponse.status)
        val verifyJson = Json.decodeFromString<TaskVerifyResponse>(verifyResponse.bodyAsText())
        assertTrue(verifyJson.isCorrect)
        assertEquals(10, verifyJson.earnedMinutes)

        // Verify incorrect answer
        val verifyWrongResponse = client.post("/api/v1/tasks/verify") {
            header("Authorization", "Bearer $token")
            header("Content-Type", ContentType.Application.Json.toString())
            setBody("""{"taskId":"t1","selectedAnswer":"99"}""")
        }
        // A wrong answer still returns 200 OK. Correctness is reported only in the body, as
        // `isCorrect` false with 0 earned minutes.
        assertEquals(HttpStatusCode.OK, verifyWrongResponse.status)
        val verifyWrongJson = Json.decodeFromString<TaskVerifyResponse>(verifyWrongResponse.bodyAsText())
        assertFalse(verifyWrongJson.isCorrect)
        assertEquals(0, verifyWrongJson.earnedMinutes)
    }

    @Test
    fun test_screentime_sync() = testApplication {
        val jwtService = JwtService()
        application {
            install(ContentNegotiation) {
                json()
            }
            configureSecurity(jwtService)
            configureRouting(InMemoryKidioRepository(), jwtService)
        }

        val token = jwtService.generateToken("default_user")

        // Sync 200 seconds
        val syncResponse1 = client.post("/api/v1/screentime/sync") {
            header("Authorization", "Bearer $token")
            header("Content-Type", ContentType.Application.Json.toString())
            setBody("""{"userId":"default_user","usedSecondsSinceLastSync":200}""")
        }
        assertEquals(HttpStatusCode.OK, syncResponse1.status)
        val syncJson1 = Json.decodeFromString<SyncResponse>(syncResponse1.bodyAsText())
        // 200 seconds used leaving 1600 shows that this fresh user's starting budget works out to
        // 1800 seconds.
        assertEquals(1600, syncJson1.remainingSeconds)
        assertFalse(syncJson1.isBlocked)

        // Sync heavily to exceed budget (2000 seconds)
        val syncResponse2 = client.post("/api/v1/screentime/sync") {
            header("Authorization", "Bearer $token")
            header("Content-Type", ContentType.Application.Json.toString())
            setBody("""{"userId":"default_user","usedSecondsSinceLastSync":2000}""")
        }
        assertEquals(HttpStatusCode.OK, syncResponse2.status)
        val syncJson2 = Json.decodeFromString<SyncResponse>(syncResponse2.bodyAsText())
        // 2000 more seconds against the 1600 left would give -400. The expected result is 0 with
        // the user blocked, so the remaining time stops at zero instead of going negative.
        assertEquals(0, syncJson2.remainingSeconds)
        assertTrue(syncJson2.isBlocked)
    }
}
