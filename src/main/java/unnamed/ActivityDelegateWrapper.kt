/*
 * Wraps a React ActivityDelegate for an activity: its onCreate, onPause, onResume and
 * onUserLeaveHint run as LifecycleDispatchCoroutine steps 0 to 3 on a main-thread scope.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Holds the app's loading back until it calls release.
 */
fun interface AppLoadDelay {
    fun whenReady(release: Runnable)
}

interface ActivityLifecycleListener {
    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun onUserLeaveHint(activity: Activity) {}
}

class ActivityDelegateWrapper(val activity: Activity, val delegate: ActivityDelegate, delay: AppLoadDelay? = null) {
    val delayLoadHandler: Lazy<AppLoadDelay?> = lazyOf(delay)

    val loadingSignal = LoadingSignal()

    val lifecycleListeners = ArrayList<ActivityLifecycleListener>()

    val scope: CoroutineScope = MainScope()

    fun isWideColorGamutEnabled() = delegate.isWideColorGamutEnabled()

    fun composeLaunchOptions(): Bundle? = activity.intent?.extras

    fun getPlainActivity(): Activity? = activity

    fun getReactHost() = delegate.reactHost

    fun onCreate(savedInstanceState: Bundle?) = launchStep(0)

    fun onPause() = launchStep(1)

    fun onResume() = launchStep(2)

    fun onUserLeaveHint() = launchStep(3)

    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private fun launchStep(caseIndex: Int) {
        scope.launch(block = LifecycleDispatchCoroutine(this, null, caseIndex) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Completed once by the launch step; the other steps await it.
     */
    class LoadingSignal {
        private val done = CompletableDeferred<Unit>()

        fun complete(value: Unit) = done.complete(value)

        fun await(cont: CoroutineContinuation): Any? = suspending(cont) { done.await() }
    }

    companion object {
        const val TAG = "ActivityDelegateWrapper"

        private fun suspending(cont: CoroutineContinuation, body: suspend () -> Any?): Any? {
            return body.startCoroutineUninterceptedOrReturn(cont)
        }

        /**
         * Suspends until value lets go; without a delay it returns at once.
         */
        @JvmStatic
        fun awaitDelayedLoading(value: AppLoadDelay?, cont: CoroutineContinuation): Any? {
            if (value == null) {
                return Unit
            }
            val waiting = SuspendedContinuation(1, ContinuationIntrinsics.intercepted(cont))
            waiting.initCancellability()
            value.whenReady { waiting.resumeWith(Unit) }
            return waiting.getResult()
        }

        /**
         * Starts the React host.
         */
        @JvmStatic
        fun prepareApp(owner: ActivityDelegateWrapper, cont: CoroutineContinuation): Any? {
            owner.getReactHost().start()
            return Unit
        }

        /**
         * Loads the named component as the activity's content.
         */
        @JvmStatic
        fun loadApp(owner: ActivityDelegateWrapper, appKey: String?, supportsDelayLoad: Boolean, cont: CoroutineContinuation): Any? {
            owner.delegate.loadApp(appKey)
            return Unit
        }
    }
}
