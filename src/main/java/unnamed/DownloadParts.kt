/*
 * What FileDownloadCoroutine rests on: OkHttp's request and call, the callback that writes the
 * answer to the task's file, its progress listener and the cancellation handler.
 */
package unnamed

import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.kotlin.exception.CodedException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

fun interface DownloadListener {
    fun onProgress(bytesWritten: Long, contentLength: Long)
}

/**
 * A failure, a non-2xx answer or an existing file that may not be overwritten resumes cont with a
 * CodedException; else the body goes to task.file and cont is resumed with that file.
 */
class DownloadCallback(
    val task: FileSystemDownloadTask,
    val resumed: AtomicBoolean,
    val cont: SuspendedContinuation,
    val listener: DownloadListener,
    val overwrite: Boolean,
    val timeout: Long
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        FileDownloadCoroutine.resumeOnce(resumed, cont, CodedException("Download of ${call.request().url} failed: ${e.message}", e))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val file = task.file
            if (!response.isSuccessful) {
                FileDownloadCoroutine.resumeOnce(resumed, cont, CodedException("Download of ${call.request().url} failed with HTTP ${response.code}"))
                return
            }
            if (file.exists() && !overwrite) {
                FileDownloadCoroutine.resumeOnce(resumed, cont, CodedException("File $file already exists"))
                return
            }
            try {
                val body = response.body!!
                body.source().timeout().timeout(timeout, TimeUnit.MILLISECONDS)
                val total = body.contentLength()
                var written = 0L
                val buffer = ByteArray(8192)
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) {
                                break
                            }
                            output.write(buffer, 0, count)
                            written += count
                            listener.onProgress(written, total)
                        }
                    }
                }
            } catch (e: Exception) {
                file.delete()
                FileDownloadCoroutine.resumeOnce(resumed, cont, CodedException("Download of ${call.request().url} failed: ${e.message}", e))
                return
            }
            if (resumed.compareAndSet(false, true)) {
                cont.resumeWith(file)
            }
        }
    }
}

/**
 * The cancellation handler of a download; index names the handler.
 */
class IndexedHandler(val index: Int, val task: FileSystemDownloadTask) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        task.call?.cancel()
    }
}
