/*
 * The app's launcher activity: hands its lifecycle to the React delegate wrapper.
 */
package unnamed

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    val wrapper = ActivityDelegateWrapper(this, ActivityDelegate(this, "main"))

    /**
     * Each callback runs the platform's handling first and then the wrapper's. The wrapper only
     * launches a step on its main scope, so the delegate's work runs later on the main looper.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wrapper.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        wrapper.onPause()
    }

    override fun onResume() {
        super.onResume()
        wrapper.onResume()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        wrapper.onUserLeaveHint()
    }
}
