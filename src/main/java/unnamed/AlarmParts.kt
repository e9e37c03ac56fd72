/*
 * What CorridaAlarmModule rests on: the bodies of its eight functions, the runnable that stops the
 * alarm, its parameter types and two small helpers.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KTypes of the module functions' parameters, named by function and position: mostrar takes two
 * Strings and an Int, tocar an Int and sobreBloqueio a Boolean. Functions with no parameters have
 * no entry.
 */
object ParamTypeArgs {
    val MOSTRAR_0: KType = typeOf<String>()
    val MOSTRAR_1: KType = typeOf<String>()
    val MOSTRAR_2: KType = typeOf<Int>()
    val TOCAR_0: KType = typeOf<Int>()
    val SOBRE_BLOQUEIO_0: KType = typeOf<Boolean>()
}

/**
 * Stops the alarm when it fires; index names the runnable.
 */
class AlarmRunnable(val index: Int, val module: CorridaAlarmModule) : Runnable {
    /**
     * Every instance does the same whatever its index: it calls stopAlarm on module.
     */
    override fun run() {
        module.stopAlarm()
    }
}

/**
 * The body of a module function, chosen by index: 0 mostrar, 1 tocar, 2 sobreBloqueio, 3 parar,
 * 4 podeTelaCheia, 5 abrirAjusteTelaCheia, 6 podeSobrepor, 7 abrirAjusteSobrepor.
 */
class AlarmFunctionBody(val module: CorridaAlarmModule, val index: Int) : (Array<Any?>) -> Any? {
    /**
     * Arguments are cast without checks, so a wrong type throws ClassCastException and too few
     * arguments throw ArrayIndexOutOfBoundsException. Index 7 and any index outside 0 to 6 take
     * the else branch.
     */
    override fun invoke(args: Array<Any?>): Any? {
        return when (index) {
            0 -> mostrar(args[0] as String, args[1] as String, args[2] as Int)
            1 -> {
                // tocar answers true once startAlarm returns, whatever startAlarm did.
                module.startAlarm(args[0] as Int)
                true
            }
            2 -> {
                // currentActivity may be null. setShowOverLockscreen is still called, and the
                // answer only tells whether there was an activity, so with none it is false.
                val activity = module.appContext.currentActivity()
                CorridaAlarmModule.setShowOverLockscreen(activity, args[0] as Boolean)
                activity != null
            }
            3 -> module.dismissAlarm()
            // Below API level 34 the answer is always true without asking; from 34 on, the
            // NotificationManager decides.
            4 -> Build.VERSION.SDK_INT < 34 || notificationManager().canUseFullScreenIntent()
            5 -> openSettings("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
            6 -> Settings.canDrawOverlays(module.getReactContext())
            else -> openSettings("android.settings.action.MANAGE_OVERLAY_PERMISSION")
        }
    }

    private fun notificationManager() = module.getReactContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Opens the settings screen for action with the data "package:" plus this app's package name,
     * so the screen is shown for this app.
     */
    private fun openSettings(action: String) {
        val context = module.getReactContext()
        CorridaAlarmModule.startActivitySafely(module, Intent(action, Uri.parse("package:" + context.packageName)))
    }

    /**
     * The wake lock's timeout is segundos clamped to 1..120 and turned into milliseconds: 30 gives
     * 30000, 500 gives 120000 and 0 gives 1000.
     */
    private fun mostrar(titulo: String, texto: String, segundos: Int) {
        val context = module.getReactContext()
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, module.alarmTag)
        lock.acquire(segundos.coerceIn(1, 120) * 1000L)
        module.wakeLock = lock
        val manager = notificationManager()
        // From API level 26 a notification needs a channel, so one is created first with id
        // alarmTag, name titulo and high importance. Below 26 the builder gets maximum priority
        // instead.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(module.alarmTag, titulo, NotificationManager.IMPORTANCE_HIGH))
            Notification.Builder(context, module.alarmTag)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_MAX)
        }
        // The MAIN/LAUNCHER intent is limited to this package, so the full-screen intent opens
        // this app's launcher activity. FLAG_UPDATE_CURRENT with request code 0 lets repeated
        // calls reuse one PendingIntent.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val fullScreen = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setCategory(Notification.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreen, true)
            .build()
        // Posting under module.notificationId replaces any notification already shown under that
        // id.
        manager.notify(module.notificationId, notification)
        CorridaAlarmModule.setShowOverLockscreen(module.appContext.currentActivity(), true)
    }
}
