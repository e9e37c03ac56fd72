/*
 * Stand-in for React Native's activity delegate, its view delegate and the React host. The view
 * delegate shows the named component as the activity's content, with a plain TextView standing in
 * for the renderer; the delegate records what it was told.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ReactHost {
    var started = false

    fun start() {
        started = true
    }
}

class ReactViewDelegate(val activity: Activity?, val reactHost: ReactHost, val launchOptions: Bundle?) {
    fun loadApp(appKey: String?) {
        activity?.setContentView(TextView(activity).apply { text = appKey })
    }
}

open class ActivityDelegate(val activity: Activity?, val mainComponentName: String?) {
    private var e: ReactViewDelegate? = null

    val reactHost = ReactHost()

    val told = ArrayList<String>()

    open fun isWideColorGamutEnabled() = false

    fun loadApp(appKey: String?) {
        told.add("loadApp $appKey")
        e?.loadApp(appKey)
    }

    open fun onPause() {
        told.add("onPause")
    }

    open fun onResume() {
        told.add("onResume")
    }

    open fun onUserLeaveHint() {
        told.add("onUserLeaveHint")
    }
}
