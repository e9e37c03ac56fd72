/*
 * Runs FileDownloadCoroutine against a MockWebServer on Dispatchers.IO, writing into a temporary
 * folder and recording every progress report. The tests cover a successful write, error answers,
 * the overwrite rule and cancelling while the body still streams. They also check the once-only
 * resume of SuspendedContinuation through FileDownloadCoroutine.resumeOnce.
 */
package unnamed

import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class FileDownloadCoroutineTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    /**
     * Lazy because the TemporaryFolder's root exists only after the rule has run, which is after
     * the test instance is built.
     */
    private val task by lazy { FileSystemDownloadTask(folder.root.resolve("file.txt")) }
    /**
     * The list is written from OkHttp's callback thread and read by the test, so both sides lock
     * it.
     */
    private val progress = ArrayList<Pair<Long, Long>>()

    @After
    fun stop() = server.shutdown()

    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private suspend fun download(overwrite: Boolean = false): Any? {
        val request = okhttp3.Request.Builder().url(server.url("/file.txt")).build()
        val listener = DownloadListener { written, total -> synchronized(progress) { progress.add(written to total) } }
        // The coroutine object is cast to a suspend lambda and run by withContext on
        // Dispatchers.IO.
        val body = FileDownloadCoroutine(task, request, listener, overwrite, 5000, null) as suspend CoroutineScope.() -> Any?
        return withContext(Dispatchers.IO, body)
    }

    @Test(timeout = 30000)
    fun aSuccessfulAnswerIsWrittenToTheFile() = runBlocking {
        server.enqueue(MockResponse().setBody("corrida"))
        assertEquals(task.file, download())
        assertEquals("corrida", task.file.readText())
        // "corrida" is 7 bytes, so the last report has 7 bytes written out of a content length of
        // 7.
        assertEquals(7L to 7L, progress.last())
    }

    @Test(timeout = 30000)
    fun anErrorAnswerFailsAndLeavesNoFile() {
        for (code in listOf(404, 500)) {
            server.enqueue(MockResponse().setResponseCode(code).setBody("no"))
            // Each error code must fail with a message naming HTTP and that code, and no file may
            // be left behind.
            val error = assertThrows(CodedException::class.java) { runBlocking { download() } }
            assertTrue(error.message!!.contains("HTTP $code"))
            assertFalse(task.file.exists())
        }
    }

    @Test(timeout = 30000)
    fun anExistingFileIsReplacedOnlyWithOverwrite() {
        task.file.writeText("antes")
        server.enqueue(MockResponse().setBody("depois"))
        // overwrite defaults to false, so the existing file stops the download and keeps "antes".
        // A second answer is queued because each download takes one.
        assertThrows(CodedException::class.java) { runBlocking { download() } }
        assertEquals("antes", task.file.readText())
        server.enqueue(MockResponse().setBody("depois"))
        runBlocking { download(overwrite = true) }
        assertEquals("depois", task.file.readText())
    }

    @Test(timeout = 30000)
    fun cancellingTheCallerCancelsTheCall() = runBlocking {
        // The body streams at one byte per second, so the download is still reading when the test
        // cancels after the first progress report.
        server.enqueue(MockResponse().setBody("x".repeat(64)).throttleBody(1, 1, TimeUnit.SECONDS))
        val result = async(Dispatchers.IO) { download() }
        while (synchronized(progress) { progress.isEmpty() }) {
            delay(10)
        }
        result.cancel()
        assertThrows(CancellationException::class.java) { runBlocking { result.await() } }
        // Cancelling the caller must reach the OkHttp call, which the download's cancellation
        // handler cancels.
        assertTrue(task.call!!.isCanceled())
    }

    @Test(timeout = 30000)
    fun onlyTheFirstCompletionResumes() {
        val outcomes = ArrayList<Result<Any?>>()
        val latch = CountDownLatch(1)
        val cont = SuspendedContinuation(1, Continuation(EmptyCoroutineContext) { outcomes.add(it); latch.countDown() })
        // getResult runs first and suspends, so every later resume goes straight to the delegate.
        assertEquals(CoroutineState.COROUTINE_SUSPENDED, cont.getResult())
        val resumed = AtomicBoolean(false)
        val first = CodedException("first")
        FileDownloadCoroutine.resumeOnce(resumed, cont, first)
        // Both calls share resumed, so the second finds it already set and is dropped. The
        // delegate sees only the first, as a failed Result.
        FileDownloadCoroutine.resumeOnce(resumed, cont, CodedException("second"))
        assertTrue(latch.await(1, TimeUnit.SECONDS))
        assertEquals(listOf(Result.failure<Any?>(first)), outcomes)
    }
}
