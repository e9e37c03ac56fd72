/*
 * The app's start under Robolectric, its host here: runs MainActivity through create, resume, user
 * leave hint and pause, then calls AlertaCorrida's functions named in -Dcalls, as
 * name[JSON arguments] separated by spaces, as the JavaScript host would.
 */
package unnamed

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        controller.userLeaving().pause()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("MainActivity shows: ${content.text}")
        println("the delegate was told: ${activity.wrapper.delegate.told}")
        val module = CorridaAlarmModule()
        module.appContext = AppContext(WeakReference(ReactApplicationContext(activity.application, activity)))
        val definition = module.definition()
        for (call in Regex("""(\w+)(\[[^\]]*])""").findAll(System.getProperty("calls", ""))) {
            val args = JSONArray(call.groupValues[2])
            val values = Array<Any?>(args.length()) { args.get(it) }
            println("${definition.name}.${call.groupValues[1]}${call.groupValues[2]} -> ${runCatching { definition.call(call.groupValues[1], *values) }}")
        }
    }
}
