/*
 * What FilteringCollector rests on: the collector interface, the predicate and downstream lambdas,
 * and the undispatched call into another context.
 */
package unnamed

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

interface ValueCollector {
    suspend fun collect(value: Any?)
}

class BooleanHolder(var value: Boolean = false)

/**
 * Runs a suspend predicate on one value as a CoroutineLambda.
 */
class SuspendPredicate(
    val predicate: suspend (Any?) -> Boolean,
    val value: Any? = null,
    completion: CoroutineContinuation? = null
) : CoroutineLambda(2, completion) {

    /**
     * The label is 0 until the predicate is started and 1 after. A resume at label 1 passes the
     * predicate's result on as this lambda's outcome.
     */
    var label = 0

    /**
     * Each call gets a fresh copy bound to its own value and completion. The label belongs to one
     * call, and a reused instance at label 1 would skip the predicate.
     */
    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return SuspendPredicate(predicate, value, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        ResultChecks.throwOnFailure(result)
        if (label != 0) {
            return result
        }
        label = 1
        // Returns the predicate's Boolean at once or COROUTINE_SUSPENDED. In the suspended case
        // the predicate later resumes this lambda, and resumeWith hands its answer to completion.
        return predicate.startCoroutineUninterceptedOrReturn(value, this)
    }

    suspend fun invoke(value: Any?): Boolean {
        // The caller's continuation becomes the copy's completion, so a suspended predicate
        // resumes the caller with its answer.
        return suspendCoroutineUninterceptedOrReturn<Any?> { cont ->
            (create(value, cont) as SuspendPredicate).invokeSuspend(Unit)
        } as Boolean
    }
}

/**
 * Hands one value to downstream.collect as a CoroutineLambda; index names the lambda.
 */
class IndexedLambda(
    val index: Int,
    completion: CoroutineContinuation?,
    val downstream: ValueCollector,
    val value: Any? = null
) : CoroutineLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label = 0

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return IndexedLambda(index, completion, downstream, value)
    }

    /**
     * Starts a fresh copy whose completion is continuation. continuation must be a
     * CoroutineContinuation, or the cast throws.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? {
        return (create(value, continuation as CoroutineContinuation) as IndexedLambda).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        ResultChecks.throwOnFailure(result)
        // Label 1 means collect suspended and has now resumed this lambda, so the step ends with
        // Unit.
        if (label != 0) {
            return Unit
        }
        label = 1
        val collect: suspend (Any?) -> Unit = downstream::collect
        val outcome = collect.startCoroutineUninterceptedOrReturn(value, this)
        // COROUTINE_SUSPENDED is passed up so the caller waits; any other outcome of collect
        // becomes Unit.
        return if (outcome === CoroutineState.COROUTINE_SUSPENDED) outcome else Unit
    }
}

/**
 * Collects a context's ThreadContextElement entries in fold order. A context with none gives an
 * empty list.
 */
object ThreadContexts {
    @JvmStatic
    fun elementsOf(context: CoroutineContext): List<ThreadContextElement<Any?>> {
        @Suppress("UNCHECKED_CAST")
        return context.fold(emptyList()) { elements, element ->
            if (element is ThreadContextElement<*>) elements + (element as ThreadContextElement<Any?>) else elements
        }
    }
}

object UndispatchedCalls {
    /**
     * Runs lambda on value in this thread, with context as its coroutine context and the thread
     * state of elements set for the call and restored after it.
     */
    suspend fun withContextUndispatched(context: CoroutineContext, value: Any?, elements: Any?, lambda: IndexedLambda): Any? {
        @Suppress("UNCHECKED_CAST")
        val threadElements = elements as List<ThreadContextElement<Any?>>
        // frame gives lambda the context to run in, because lambda takes its context from its
        // completion. Results still go straight to caller, with no dispatch.
        return suspendCoroutineUninterceptedOrReturn { caller ->
            val frame = object : CoroutineContinuation {
                override val context: CoroutineContext = context

                override fun resumeWith(result: Result<Any?>) = caller.resumeWith(result)
            }
            // Each element is restored with the state its own update returned, so states must stay
            // index-aligned with threadElements. The restore runs as soon as lambda.invoke
            // returns, whether with a value, COROUTINE_SUSPENDED or an exception.
            val states = threadElements.map { it.updateThreadContext(context) }
            try {
                lambda.invoke(value, frame)
            } finally {
                threadElements.forEachIndexed { i, element -> element.restoreThreadContext(context, states[i]) }
            }
        }
    }
}
