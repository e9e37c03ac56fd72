/*
 * Runs ActivityDelegateWrapper and LifecycleDispatchCoroutine under Robolectric against the stub
 * React delegate, checking when the app is loaded and in what order lifecycle steps reach the
 * delegate and the wrapper's listeners. A shared log takes entries from both the LoggingDelegate
 * overrides and a listener added by wrapper(), so their relative order is visible. The stub's told
 * list shows what the delegate itself recorded. Work the wrapper posts to the main looper runs
 * only when idle() is called.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class LifecycleDispatchCoroutineTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val log = ArrayList<String>()

    /**
     * Its overrides write to log instead of running the stub's bodies, so these three steps never
     * appear in told.
     */
    private open inner class LoggingDelegate(name: String?) : ActivityDelegate(activity, name) {
        override fun onPause() = log.plusAssign("delegate onPause")

        override fun onResume() = log.plusAssign("delegate onResume")

        override fun onUserLeaveHint() = log.plusAssign("delegate onUserLeaveHint")
    }

    private fun wrapper(delegate: ActivityDelegate, delay: AppLoadDelay? = null) = ActivityDelegateWrapper(activity, delegate, delay).apply {
        lifecycleListeners.add(object : ActivityLifecycleListener {
            override fun onPause(activity: Activity) = log.plusAssign("listener onPause")

            override fun onResume(activity: Activity) = log.plusAssign("listener onResume")

            override fun onUserLeaveHint(activity: Activity) = log.plusAssign("listener onUserLeaveHint")
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the stub delegate's private view-delegate field by reflection, since it has no
     * accessor.
     */
    private fun viewDelegate(delegate: ActivityDelegate) = ActivityDelegate::class.java.getDeclaredField("e").apply { isAccessible = true }.get(delegate)

    @Test
    fun mainActivityLaunchLoadsTheMainComponent() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        idle()
        val content = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("main", content.text)
        assertTrue(viewDelegate(main.wrapper.delegate) is ReactViewDelegate)
        assertTrue(main.wrapper.delegate.reactHost.started)
        // The load comes before the resume reaches the delegate.
        assertEquals(listOf("loadApp main", "onResume"), main.wrapper.delegate.told)
    }

    @Test
    fun withoutAMainComponentNothingIsPreparedOrLoaded() {
        val delegate = ActivityDelegate(activity, null)
        val owner = wrapper(delegate)
        owner.onCreate(null)
        owner.onResume()
        idle()
        assertTrue(viewDelegate(delegate) is ReactViewDelegate)
        assertEquals(false, delegate.reactHost.started)
        assertEquals(listOf("onResume"), delegate.told)
    }

    @Test
    fun aDelayHoldsTheLaunchAndTheStepsGivenMeanwhile() {
        var release: Runnable? = null
        val delegate = LoggingDelegate("main")
        // The delay keeps the Runnable it is given instead of running it, so nothing is launched
        // until release runs.
        val owner = wrapper(delegate) { release = it }
        owner.onCreate(null)
        owner.onResume()
        owner.onUserLeaveHint()
        owner.onPause()
        idle()
        assertEquals(emptyList<String>(), log + delegate.told)
        release!!.run()
        idle()
        assertEquals(listOf("loadApp main"), delegate.told)
        // Once released, resume goes to the delegate before the listener, while user-leave-hint
        // and pause go to the listener first.
        assertEquals(
            listOf(
                "delegate onResume", "listener onResume",
                "listener onUserLeaveHint", "delegate onUserLeaveHint",
                "listener onPause", "delegate onPause",
            ),
            log,
        )
    }

    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private fun pause(owner: ActivityDelegateWrapper) = runBlocking {
        (LifecycleDispatchCoroutine(owner, null, 1) as suspend CoroutineScope.() -> Any?).invoke(this)
    }

    @Test
    fun aPauseFailureIsLoggedWithADelayAndThrownWithout() {
        val delegate = object : LoggingDelegate("main") {
            override fun onPause() = throw IllegalStateException("pausa")
        }
        // With a delay that runs its Runnable at once, the failure is logged as an error under
        // TAG; without a delay, the same failure reaches the caller.
        val delayed = wrapper(delegate) { it.run() }
        delayed.loadingSignal.complete(Unit)
        pause(delayed)
        assertTrue(ShadowLog.getLogsForTag(ActivityDelegateWrapper.TAG).any { it.type == Log.ERROR && it.throwable.message == "pausa" })
        val direct = wrapper(delegate)
        direct.loadingSignal.complete(Unit)
        assertEquals("pausa", assertThrows(IllegalStateException::class.java) { pause(direct) }.message)
    }

    @Test
    fun aResumeBeforeInvokeFails() {
        var outcome: Result<Any?>? = null
        val step = LifecycleDispatchCoroutine(wrapper(ActivityDelegate(activity, "main")), Continuation(EmptyCoroutineContext) { outcome = it }, 1)
        // Label 2 is not a state the step handles, so resuming reports an IllegalStateException to
        // the completion instead of throwing.
        step.label = 2
        step.resumeWith(Result.success(Unit))
        assertEquals("call to 'resume' before 'invoke' with coroutine", outcome!!.exceptionOrNull()!!.message)
        assertSame(IllegalStateException::class.java, outcome.exceptionOrNull()!!.javaClass)
    }
}
