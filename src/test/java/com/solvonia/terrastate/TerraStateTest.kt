/*
 * Runs the whole server in this JVM and checks it over real HTTP. The one-time setup picks a port,
 * points the program at a temporary directory with history on through system properties, calls
 * main and waits for Spark. The tests then send LOCK, UNLOCK, GET, POST and DELETE to the root
 * path and check the status and body: 423 with the holder's lock JSON when another ID holds the
 * lock, and 428 when an ID is given but no lock is held. All tests share one server and one state
 * directory, so each must leave the lock free. Some tests also build a StateService directly to
 * check write failures and history files.
 */
package com.solvonia.terrastate

import com.google.gson.Gson
import com.sun.management.UnixOperatingSystemMXBean
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.BeforeClass
import spark.Spark

/** Starts the program through main, with history on, and sends it real HTTP requests. */
class TerraStateTest {
    companion object {
        private val gson = Gson()
        private val client = HttpClient.newHttpClient()
        private val dir: Path = Files.createTempDirectory("terrastate")
        private var port = 0

        @BeforeClass @JvmStatic
        fun start() {
            // Binding port 0 gets a free port from the OS; closing the socket at once leaves that
            // port for Spark.
            port = ServerSocket(0).use { it.localPort }
            // main reads these properties, so they must be set before it runs.
            System.setProperty("terrastate.port", port.toString())
            System.setProperty("terrastate.dir", dir.toString())
            System.setProperty("terrastate.history", "true")
            main()
            // Blocks until Spark is serving, so the first request is not refused.
            Spark.awaitInitialization()
        }

        /**
         * The refusal bodies are compared verbatim with this text, so the server must give back
         * the same field order and the nine-digit fraction with "Z".
         */
        private fun lockJson(id: String) = """{"ID":"$id","Operation":"OperationTypeApply","Info":"",""" +
                """"Who":"me@host","Version":"1.5.7","Created":"2026-12-18T01:20:03.123456789Z","Path":""}"""
    }

    /**
     * The query goes after the root path, as in "?ID=a". A body is always attached, even when it
     * is empty; method() also accepts verbs such as LOCK.
     */
    private fun send(method: String, body: String = "", query: String = ""): HttpResponse<String> =
            client.send(HttpRequest.newBuilder(URI("http://localhost:$port/$query"))
                    .method(method, BodyPublishers.ofString(body)).build(), BodyHandlers.ofString())

    private fun assertAnswer(status: Int, body: String, response: HttpResponse<String>) {
        assertEquals(status, response.statusCode())
        assertEquals(body, response.body())
    }

    /**
     * Unlocking in finally frees the lock for the later tests even when check fails. The UNLOCK
     * status is not checked.
     */
    private fun whileLocked(id: String, check: () -> Unit) {
        assertEquals(200, send("LOCK", lockJson(id)).statusCode())
        try {
            check()
        } finally {
            send("UNLOCK", lockJson(id))
        }
    }

    @Test
    fun getGivesEmptyBodyWhileThereIsNoState() {
        // Test order is not fixed, so the state file is removed here before the empty GET.
        Files.deleteIfExists(dir.resolve("state"))
        assertAnswer(200, "", send("GET"))
    }

    @Test
    fun postWithoutIdStoresUnlessLocked() {
        assertAnswer(200, "", send("POST", "plain"))
        assertAnswer(200, "plain", send("GET"))
        whileLocked("a") {
            assertAnswer(423, lockJson("a"), send("POST", "refused"))
            assertAnswer(200, "plain", send("GET"))
        }
        // A failed write must still release the internal lock, or every later write is refused.
        val other = Files.createTempDirectory("terrastate")
        // Uses its own directory with history off, apart from the running server.
        val service = StateService(other, false, gson)
        // A directory in the state file's place makes the next write throw.
        Files.createDirectory(other.resolve("state"))
        assertFailsWith<IOException> { service.setState(null, "fails") }
        Files.delete(other.resolve("state"))
        service.setState(null, "plain")
        assertEquals("plain", service.getState())
    }

    @Test
    fun secondLockGetsFirstHolderBack() {
        whileLocked("a") {
            val refused = send("LOCK", lockJson("b"))
            assertAnswer(423, lockJson("a"), refused)
            // Parsing both sides shows that Created round-trips to the same value.
            assertEquals(gson.fromJson(lockJson("a"), LockInfo::class.java),
                    gson.fromJson(refused.body(), LockInfo::class.java))
        }
    }

    @Test
    fun postWithIdNeedsThatIdToHoldTheLock() {
        whileLocked("a") {
            assertEquals(200, send("POST", "by a", "?ID=a").statusCode())
            assertAnswer(200, "by a", send("GET"))
            assertAnswer(423, lockJson("a"), send("POST", "by b", "?ID=b"))
        }
        // Once the lock is released, a write that names an ID gets 428, and the state stays
        // unchanged.
        assertEquals(428, send("POST", "by a", "?ID=a").statusCode())
        assertAnswer(200, "by a", send("GET"))
    }

    @Test
    fun unlockNeedsTheHolder() {
        assertEquals(200, send("LOCK", lockJson("a")).statusCode())
        // A non-holder gets the holder's lock back, and the lock stays held.
        assertAnswer(423, lockJson("a"), send("UNLOCK", lockJson("b")))
        assertEquals(200, send("UNLOCK", lockJson("a")).statusCode())
        assertEquals(200, send("LOCK", lockJson("b")).statusCode())
        assertEquals(200, send("UNLOCK", lockJson("b")).statusCode())
    }

    @Test
    fun deleteEmptiesTheStateUnderTheLock() {
        send("POST", "to delete")
        assertEquals(428, send("DELETE", query = "?ID=a").statusCode())
        whileLocked("a") {
            assertEquals(200, send("DELETE", query = "?ID=a").statusCode())
            assertAnswer(200, "", send("GET"))
        }
    }

    @Test
    fun historyKeepsEachOverwrittenState() {
        // A second service on the server's directory reads the history files that the server
        // writes.
        val history = StateService(dir, true, gson)
        send("POST", "first")
        // Earlier tests may already have left history entries, so only entries added after this
        // point are checked.
        val before = history.listHistory().size
        for (state in listOf("second", "third")) {
            // History names have millisecond resolution.
            Thread.sleep(5)
            send("POST", state)
        }
        val names = Files.list(dir.resolve("history")).use { files -> files.map { it.fileName.toString() }.toList() }
        assertTrue(names.all { it.matches(Regex("\\d{17}")) })
        val added = history.listHistory().drop(before)
        // Posting "second" and "third" each archives the state they replace, "first" and then
        // "second"; "third" remains the current state.
        assertEquals(listOf("first", "second"), added.map { history.getHistory(it) })
        // The names are UTC: read back as UTC, they lie close to now.
        assertTrue(Duration.between(Instant.from(added.last()), Instant.now()).abs() < Duration.ofMinutes(1))
        // A history name with no file reads as an empty string.
        assertEquals("", history.getHistory(StateService.pattern.parse("20000101000000000")))
        // Each listing must close the directory it reads.
        val openFiles = { (ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean).openFileDescriptorCount }
        val open = openFiles()
        repeat(100) { history.listHistory() }
        // If each of the 100 listings left one descriptor open, the count would pass this margin
        // of 50.
        assertTrue(openFiles() < open + 50)
    }
}
