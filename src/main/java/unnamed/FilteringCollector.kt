/*
 * Passes collected values to a downstream collector in one of two ways, chosen by the constructor.
 * Mode 0 drops leading values while a suspend predicate returns true, then forwards every later
 * value. Mode 1 hands each value to UndispatchedCalls.withContextUndispatched with a fixed
 * context.
 */
package unnamed

import kotlin.Unit
import kotlin.coroutines.CoroutineContext

class FilteringCollector : ValueCollector {
    // 0: skips values while the predicate holds, 1: forwards values into another context
    val mode: Int

    val stateOrContext: Any?

    val downstreamOrElements: Any?

    val action: CoroutineLambda

    constructor(downstream: ValueCollector, context: CoroutineContext) {
        mode = 1
        stateOrContext = context
        // The elements are read from the context once here and reused for every collected value.
        downstreamOrElements = ThreadContexts.elementsOf(context)
        action = IndexedLambda(21, null, downstream)
    }

    /**
     * The caller supplies the BooleanHolder; once it is true, this collector never calls the
     * predicate again.
     */
    constructor(state: BooleanHolder, downstream: ValueCollector, predicate: SuspendPredicate) {
        mode = 0
        stateOrContext = state
        downstreamOrElements = downstream
        action = predicate
    }

    override suspend fun collect(value: Any?) {
        if (mode != 0) {
            UndispatchedCalls.withContextUndispatched(
                stateOrContext as CoroutineContext,
                value,
                downstreamOrElements,
                action as IndexedLambda
            )
            return Unit
        }

        val state = stateOrContext as BooleanHolder
        if (state.value) {
            (downstreamOrElements as ValueCollector).collect(value)
            return Unit
        }

        // With the predicate "value < 3" over 1, 2, 5, 1: 1 and 2 are dropped, 5 sets the flag and
        // is forwarded, and the last 1 goes through the state.value branch.
        val matches = (action as SuspendPredicate).invoke(value)
        if (!matches) {
            state.value = true
            (downstreamOrElements as ValueCollector).collect(value)
            return Unit
        }

        return Unit
    }
}
