/*
 * Checks CorridaAlarmModule through its definition under Robolectric, calling its functions by
 * name as the JavaScript side would. Each test gets a fresh activity and a module whose AppContext
 * wraps a ReactApplicationContext holding that activity, so sobreBloqueio and mostrar have a
 * window to change. Notifications, wake locks, the vibrator, the media player and started
 * activities are read back through Robolectric shadows. The main looper is advanced by hand to
 * reach the delayed stop.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CorridaAlarmModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = CorridaAlarmModule().apply {
        appContext = AppContext(WeakReference(ReactApplicationContext(app, activity)))
    }
    private val definition = module.definition()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)

    /**
     * Tests bit 128 of the activity window's flags.
     */
    private fun keepsScreenOn() = activity.window.attributes.flags and 128 != 0

    /**
     * Registers the URI that RingtoneManager.getDefaultUri(4) gives with ShadowMediaPlayer, so a
     * player opened on it can load. Without this the player fails to load, as in the test that
     * expects the sound to be released.
     */
    private fun tocar(seconds: Int) {
        val alarm = RingtoneManager.getDefaultUri(4)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo(600000, 0))
        assertEquals(true, definition.call("tocar", seconds))
    }

    @Test
    fun mostrarHoldsTheLockAndPostsTheAlarmOverTheLockScreen() {
        assertEquals("AlertaCorrida", definition.name)
        assertNull(definition.call("mostrar", "Corrida", "Hora de sair", 30))
        // The channel id and the wake-lock tag must both read "corrida-alarme", since mostrar uses
        // module.alarmTag for both.
        val notification = notifications.getNotification(4242)
        assertEquals("corrida-alarme", notification.channelId)
        assertEquals("Corrida", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hora de sair", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        assertEquals(Intent.ACTION_MAIN, shadowOf(notification.fullScreenIntent).savedIntent.action)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("corrida-alarme", shadowOf(lock).tag)
        // mostrar ends by putting the current activity over the lock screen.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn && keepsScreenOn())
    }

    @Test
    fun tocarPlaysAndVibratesUntilTheBoundedDelayStopsIt() {
        // 500 seconds are asked for, but the stop comes after 120. The alarm still vibrates after
        // 119 seconds of looper time and has stopped one second later.
        tocar(500)
        assertTrue(module.player!!.isPlaying && module.player!!.isLooping)
        assertTrue(vibrator.isVibrating)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(119))
        assertTrue(vibrator.isVibrating)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(module.player)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun aSoundThatCannotBeLoadedIsReleasedAndTheVibrationStillRuns() {
        // No media info is registered here, so the player cannot load. It must end released and
        // unset, while tocar still answers true and the vibration runs.
        var created: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> created = shadow }
        assertEquals(true, definition.call("tocar", 5))
        assertNull(module.player)
        assertEquals(ShadowMediaPlayer.State.END, created!!.state)
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun pararUndoesEverythingAndLeavesNothingPending() {
        // parar runs after both mostrar and tocar(1). It must release the lock, remove the
        // notification, clear the lock-screen flags and take the pending stop runnable off the
        // handler.
        definition.call("mostrar", "Corrida", "Hora de sair", 30)
        tocar(1)
        assertNull(definition.call("parar"))
        assertNull(module.player)
        assertFalse(vibrator.isVibrating)
        assertNull(module.wakeLock)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertNull(notifications.getNotification(4242))
        assertFalse(shadowOf(activity).showWhenLocked || keepsScreenOn())
        // With the runnable removed, the delayed stop cannot fire later.
        assertFalse(module.handler.hasCallbacks(module.stopRunnable))
    }

    @Test
    fun sobreBloqueioSaysWhetherThereWasAnActivity() {
        assertEquals(true, definition.call("sobreBloqueio", true))
        assertTrue(shadowOf(activity).showWhenLocked && keepsScreenOn())
        assertEquals(true, definition.call("sobreBloqueio", false))
        assertFalse(shadowOf(activity).showWhenLocked || keepsScreenOn())
        // A context without an activity makes sobreBloqueio answer false.
        module.appContext = AppContext(WeakReference(ReactApplicationContext(app)))
        assertEquals(false, definition.call("sobreBloqueio", true))
    }

    @Test
    fun permissionQuestionsGiveTheSystemsAnswers() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, definition.call("podeSobrepor"))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, definition.call("podeSobrepor"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // podeTelaCheia is compared with the manager's own answer rather than with a fixed value.
        assertEquals(manager.canUseFullScreenIntent(), definition.call("podeTelaCheia"))
    }

    @Test
    fun settingsScreensOpenForThisPackageOrFallBackToAppDetails() {
        definition.call("abrirAjusteTelaCheia")
        val started = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", started.action)
        assertEquals("package:" + app.packageName, started.dataString)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. Only the app-details intent is made resolvable, so the
        // overlay settings intent fails and the fallback is expected.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" } }
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).addResolveInfoForIntent(details, info)
        definition.call("abrirAjusteSobrepor")
        val fallback = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:" + app.packageName, fallback.dataString)
    }

    @Test
    fun wrongArgumentsAreRejectedByNameAndNothingRuns() {
        // The test expects the call to be rejected before the body runs, since the body's own
        // casts would throw ClassCastException instead. The message names the function in quotes.
        val wrongType = assertThrows(IllegalArgumentException::class.java) { definition.call("tocar", "cinco") }
        assertTrue(wrongType.message!!.contains("'tocar'"))
        val missing = assertThrows(IllegalArgumentException::class.java) { definition.call("mostrar", "Corrida", "Hora") }
        assertTrue(missing.message!!.contains("'mostrar'"))
        assertNull(module.player)
        assertNull(notifications.getNotification(4242))
    }

    @Test
    fun withoutAReactContextTheModuleFails() {
        // This AppContext has no React context, so a function that needs one is expected to fail
        // with "sem contexto".
        module.appContext = AppContext()
        val error = assertThrows(IllegalStateException::class.java) { definition.call("podeSobrepor") }
        assertEquals("sem contexto", error.message)
    }
}
