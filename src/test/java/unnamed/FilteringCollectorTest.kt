/*
 * Exercises both forms of FilteringCollector. The drop-while form asks a suspending predicate and
 * records in a shared BooleanHolder once it stops dropping. The forwarding form hands each value
 * to the downstream collector inside a given coroutine context. Values that reach the shared
 * downstream are gathered in received, so each test checks what got through.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FilteringCollectorTest {
    /**
     * JUnit makes a new instance per test, so this list starts empty in each.
     */
    private val received = ArrayList<Any?>()

    private val downstream = object : ValueCollector {
        override suspend fun collect(value: Any?) {
            received.add(value)
        }
    }

    @Test
    fun dropWhileForwardsFromTheFirstValueThatFailsThePredicate() = runBlocking {
        var asked = 0
        val state = BooleanHolder()
        val collector = FilteringCollector(state, downstream, SuspendPredicate({ value: Any? ->
            asked++
            yield()
            (value as Int) < 3
        }))
        // Trace: 1 and 2 pass the predicate and are dropped, while 5 fails it, is forwarded and
        // sets the flag. The last 1 is then forwarded without asking, so asked ends at 3.
        for (value in listOf(1, 2, 5, 1)) {
            collector.collect(value)
        }
        assertEquals(listOf(5, 1), received)
        assertEquals(3, asked)
        assertTrue(state.value)
    }

    @Test
    fun forwardingRunsAtOnceInTheGivenContextWithItsThreadState() = runBlocking {
        val local = ThreadLocal<String>()
        val seen = ArrayList<Any?>()
        val collector = FilteringCollector(object : ValueCollector {
            override suspend fun collect(value: Any?) {
                seen.add(listOf(value, currentCoroutineContext()[CoroutineName]?.name, local.get(), Thread.currentThread()))
            }
        }, CoroutineName("destino") + local.asContextElement("dentro"))
        collector.collect(7)
        assertEquals(listOf(listOf(7, "destino", "dentro", Thread.currentThread())), seen)
        // After collect, the thread-local is back to its earlier unset value.
        assertNull(local.get())
    }

    @Test
    fun failuresInThePredicateOrDownstreamReachTheCaller() {
        val predicate = FilteringCollector(BooleanHolder(), downstream, SuspendPredicate({ _: Any? -> throw IllegalStateException("predicado") }))
        assertEquals("predicado", assertThrows(IllegalStateException::class.java) { runBlocking { predicate.collect(1) } }.message)
        val failing = object : ValueCollector {
            override suspend fun collect(value: Any?) = throw IllegalStateException("destino")
        }
        val forward = FilteringCollector(failing, CoroutineName("destino"))
        assertEquals("destino", assertThrows(IllegalStateException::class.java) { runBlocking { forward.collect(1) } }.message)
    }
}
