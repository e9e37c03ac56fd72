/*
 * Runs one of four activity lifecycle steps as a resumable suspend lambda, chosen by caseIndex:
 * launching the app, pause, resume or user-leave-hint. The launch step completes
 * owner.loadingSignal after the delayed-loading wait. The other three steps await that signal
 * first, so they run only after launch reaches that point. The launch step then installs a
 * ReactViewDelegate into the wrapped ActivityDelegate by reflection and, when a main component
 * name exists, prepares and loads the app. label records where each body resumes after it
 * suspends.
 */
package unnamed

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log

import kotlinx.coroutines.CoroutineScope

import java.lang.reflect.Field

import kotlin.Unit

class LifecycleDispatchCoroutine(
    val owner: ActivityDelegateWrapper,
    completion: CoroutineContinuation?,
    val caseIndex: Int
) : CoroutineLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * 0 means not started; each body sets the next value before a suspending call, so the resumed
     * call enters the branch that continues after it; any other value reaches
     * Failures.illegalState.
     */
    var label = 0

    /**
     * Copies keep owner and caseIndex; any caseIndex outside 0..2 gives a copy with caseIndex 3,
     * which invokeSuspend also treats as the user-leave-hint step.
     */
    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return when (caseIndex) {
            0 -> LifecycleDispatchCoroutine(owner, completion, 0)
            1 -> LifecycleDispatchCoroutine(owner, completion, 1)
            2 -> LifecycleDispatchCoroutine(owner, completion, 2)
            else -> LifecycleDispatchCoroutine(owner, completion, 3)
        }
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        val launchScope = scope as CoroutineScope
        val completion = continuation as CoroutineContinuation
        // A fresh copy runs on each invoke, so label state from an earlier run is never reused.
        return (create(launchScope, completion) as LifecycleDispatchCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return when (caseIndex) {
            0 -> dispatchLaunch(result)
            1 -> dispatchPause(result)
            2 -> dispatchResume(result)
            else -> dispatchUserLeaveHint(result)
        }
    }

    private fun dispatchLaunch(result: Any?): Any? {
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                val value = owner.delayLoadHandler.value
                label = 1
                // label is already 1, so if awaitDelayedLoading suspends, the resumed call takes
                // branch 1 and falls through to the shared setup below.
                if (ActivityDelegateWrapper.awaitDelayedLoading(value, this) == suspended) {
                    return suspended
                }
            }
            1 -> ResultChecks.throwOnFailure(result)
            2 -> {
                ResultChecks.throwOnFailure(result)
                return loadMainComponent()
            }
            3 -> {
                ResultChecks.throwOnFailure(result)
                return Unit
            }
            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Completing the signal here, before the React delegate is installed, releases any pause,
        // resume or user-leave-hint step waiting on it.
        owner.loadingSignal.complete(Unit)
        // Wide color gamut is turned on only from API 26 and only when the owner enables it.
        if (Build.VERSION.SDK_INT >= 26 && owner.isWideColorGamutEnabled()) {
            owner.activity.window.colorMode = ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
        }
        val bundle: Bundle? = owner.composeLaunchOptions()
        val plainActivity: Activity? = owner.getPlainActivity()
        val reactHost = owner.getReactHost()
        val reactDelegate = ReactViewDelegate(plainActivity, reactHost, bundle)
        // The delegate keeps its view delegate in a field named "e"
        val declaredField: Field = ActivityDelegate::class.java.getDeclaredField("e")
        declaredField.isAccessible = true
        // This replaces the value in owner.delegate with the new ReactViewDelegate;
        // getDeclaredField throws NoSuchFieldException if ActivityDelegate declares no field with
        // that name.
        declaredField.set(owner.delegate, reactDelegate)
        // Without a main component name, the launch ends here and neither prepareApp nor loadApp
        // runs.
        if (owner.delegate.mainComponentName == null) {
            return Unit
        }
        // Label 2 makes a resumed prepareApp continue straight into loadMainComponent.
        label = 2
        if (ActivityDelegateWrapper.prepareApp(owner, this) == suspended) {
            return suspended
        }
        return loadMainComponent()
    }

    /**
     * Shared by the direct path and the label-2 resume; label 3 makes a resumed loadApp finish
     * with Unit.
     */
    private fun loadMainComponent(): Any? {
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        val mainComponentName = owner.delegate.mainComponentName
        label = 3
        if (ActivityDelegateWrapper.loadApp(owner, mainComponentName, false, this) == suspended) {
            return suspended
        }
        return Unit
    }

    private fun dispatchPause(result: Any?): Any? {
        if (label != 0) {
            if (label != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val signal = owner.loadingSignal
            label = 1
            // label is already 1, so a suspended await resumes through the label-1 branch and
            // continues to the listener loop.
            if (signal.await(this) == CoroutineState.COROUTINE_SUSPENDED) {
                return CoroutineState.COROUTINE_SUSPENDED
            }
        }
        // Listeners are notified before delegate.onPause, the reverse of the resume step, which
        // calls delegate.onResume before its listeners.
        val iterator = owner.lifecycleListeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            listener.onPause(owner.activity)
        }
        val value: AppLoadDelay? = owner.delayLoadHandler.value
        val delegate: ActivityDelegate = owner.delegate
        // When a delayed-load value is present, an exception from delegate.onPause is logged under
        // ActivityDelegateWrapper.TAG and swallowed; without one, it propagates out of the
        // coroutine.
        if (value != null) {
            try {
                delegate.onPause()
            } catch (exception: Exception) {
                Log.e(ActivityDelegateWrapper.TAG, "Exception occurred during onPause with delayed app loading", exception)
            }
        } else {
            delegate.onPause()
        }
        return Unit
    }

    private fun dispatchResume(result: Any?): Any? {
        if (label != 0) {
            if (label != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val signal = owner.loadingSignal
            label = 1
            if (signal.await(this) == CoroutineState.COROUTINE_SUSPENDED) {
                return CoroutineState.COROUTINE_SUSPENDED
            }
        }
        // The delegate resumes first, so listeners see the activity after the delegate's onResume
        // has run.
        owner.delegate.onResume()
        val iterator = owner.lifecycleListeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            listener.onResume(owner.activity)
        }
        return Unit
    }

    private fun dispatchUserLeaveHint(result: Any?): Any? {
        if (label != 0) {
            if (label != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val signal = owner.loadingSignal
            label = 1
            if (signal.await(this) == CoroutineState.COROUTINE_SUSPENDED) {
                return CoroutineState.COROUTINE_SUSPENDED
            }
        }
        // As in pause, listeners run before delegate.onUserLeaveHint.
        val iterator = owner.lifecycleListeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            listener.onUserLeaveHint(owner.activity)
        }
        owner.delegate.onUserLeaveHint()
        return Unit
    }
}
