/*
 * The coroutine pieces shared by FileDownloadCoroutine, LifecycleDispatchCoroutine and
 * FilteringCollector: a resumable lambda, the result checks and a cancellable continuation.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

typealias CoroutineContinuation = Continuation<Any?>

object CoroutineState {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

class FailureResult(@JvmField val exception: Throwable)

object ResultChecks {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureResult) {
            throw result.exception
        }
    }
}

object Failures {
    @JvmStatic
    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }
}

object ContinuationIntrinsics {
    /**
     * The continuation wrapped by its context's dispatcher, so resuming it runs there.
     */
    @JvmStatic
    fun intercepted(continuation: CoroutineContinuation): CoroutineContinuation {
        return continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation
    }
}

/**
 * A suspend lambda that resumes itself: invokeSuspend gets the raw value or a FailureResult and
 * returns COROUTINE_SUSPENDED or its outcome, which then goes to completion.
 */
abstract class CoroutineLambda(val arity: Int, val completion: CoroutineContinuation?) : CoroutineContinuation {
    override val context: CoroutineContext
        get() = completion!!.context

    open fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        throw UnsupportedOperationException("create is not supported by this lambda")
    }

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.getOrElse { FailureResult(it) })
            if (value === CoroutineState.COROUTINE_SUSPENDED) {
                return
            }
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

/**
 * Resumes delegate at most once, with a value or a FailureResult; cancelling the coroutine's Job
 * resumes it with a CancellationException and runs the cancellation handler.
 */
class SuspendedContinuation(val resumeMode: Int, val delegate: CoroutineContinuation) {
    private val outcome = AtomicReference<Any?>(PENDING)

    // 0: undecided, 1: getResult suspended first, 2: resumed before getResult
    private val decision = AtomicInteger(0)

    private var cancellationHandler: ((Throwable?) -> Unit)? = null

    private var jobHandle: DisposableHandle? = null

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        jobHandle = delegate.context[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            if (resumeWith(FailureResult(cause as? CancellationException ?: CancellationException(cause?.message)))) {
                cancellationHandler?.invoke(cause)
            }
        }
    }

    fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
        cancellationHandler = handler
        val current = outcome.get()
        if (current is FailureResult && current.exception is CancellationException) {
            handler(current.exception)
        }
    }

    fun getResult(): Any? {
        if (decision.compareAndSet(0, 1)) {
            return CoroutineState.COROUTINE_SUSPENDED
        }
        val value = outcome.get()
        ResultChecks.throwOnFailure(value)
        return value
    }

    /**
     * Returns false when an earlier outcome was already taken.
     */
    fun resumeWith(value: Any?): Boolean {
        if (!outcome.compareAndSet(PENDING, value)) {
            return false
        }
        jobHandle?.dispose()
        if (!decision.compareAndSet(0, 2)) {
            delegate.resumeWith(if (value is FailureResult) Result.failure(value.exception) else Result.success(value))
        }
        return true
    }

    private companion object {
        val PENDING = Any()
    }
}
