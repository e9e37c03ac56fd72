/*
 * Runs an HTTP download as a suspending call: it enqueues an OkHttp RealCall whose DownloadCallback
 * resumes a cancellable continuation, and returns whatever that continuation is resumed with.
 * Cancelling the coroutine is tied to the task through invokeOnCancellation. An AtomicBoolean
 * shared by the callback and resumeOnce lets only the first completion that checks it resume the
 * continuation.
 */
package unnamed

import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.internal.connection.RealCall

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Unit

class FileDownloadCoroutine(
    val task: FileSystemDownloadTask,
    val request: Request,
    val listener: DownloadListener,
    val overwrite: Boolean,
    val timeout: Long,
    completion: CoroutineContinuation?
) : CoroutineLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label = 0

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return FileDownloadCoroutine(task, request, listener, overwrite, timeout, completion)
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        return (create(scope as CoroutineScope, continuation as CoroutineContinuation) as FileDownloadCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        // Label 1 is the resume after suspension: the result is checked for failure and returned
        // as the download outcome.
        if (label != 0) {
            if (label == 1) {
                ResultChecks.throwOnFailure(result)
                return result
            }
            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        ResultChecks.throwOnFailure(result)
        label = 1
        val cont = SuspendedContinuation(1, ContinuationIntrinsics.intercepted(this))
        cont.initCancellability()
        // Starts false; whichever path first flips it to true is the only one of those paths that
        // resumes cont.
        val resumed = AtomicBoolean(false)
        val client = FileSystemDownloadTask.client
        val call = RealCall(client, request, false)
        // The call is stored in task.call before it is enqueued.
        task.call = call
        call.enqueue(DownloadCallback(task, resumed, cont, listener, overwrite, timeout))
        // Cancelling the coroutine cancels the download task
        cont.invokeOnCancellation(IndexedHandler(13, task))
        // This is either the suspension marker or an outcome that is already available.
        return cont.getResult()
    }

    companion object {
        @JvmStatic
        fun resumeOnce(resumed: AtomicBoolean, cont: SuspendedContinuation, e: CodedException) {
            // compareAndSet lets exactly one caller through; a later failure arriving after the
            // flag was claimed is dropped.
            if (resumed.compareAndSet(false, true)) {
                cont.resumeWith(FailureResult(e))
            }
        }
    }
}
