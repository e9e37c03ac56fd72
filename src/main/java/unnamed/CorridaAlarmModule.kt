/*
 * Exposes an alarm to JavaScript as the native module "AlertaCorrida"; definition() registers
 * eight synchronous functions whose bodies are AlarmFunctionBody instances selected by index.
 * startAlarm plays a looping sound, starts a repeating vibration and posts stopRunnable on the
 * main-thread handler after a bounded delay. stopAlarm stops sound and vibration. dismissAlarm
 * also cancels the pending runnable, releases the wake lock, cancels the notification and clears
 * the lock-screen flags on the current activity. player, vibrator and wakeLock carry state between
 * these methods and are reset to null after teardown.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Trace
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.WindowManager

import com.facebook.react.bridge.ReactApplicationContext

import kotlin.Pair
import kotlin.Unit

class CorridaAlarmModule : ModuleBase() {
    /**
     * Set only after start() succeeds in startAlarm; cleared by stopAlarm.
     */
    var player: MediaPlayer? = null

    var vibrator: Vibrator? = null

    /**
     * dismissAlarm releases it only if it is still held, then clears it.
     */
    var wakeLock: PowerManager.WakeLock? = null

    val alarmTag: String

    /**
     * Id of the notification that dismissAlarm cancels.
     */
    val notificationId: Int

    /**
     * Bound to the main looper, so stopRunnable runs on the main thread whichever thread
     * startAlarm is called from.
     */
    val handler: Handler

    /**
     * startAlarm posts it, and both startAlarm and dismissAlarm remove it first, so at most one
     * delayed run is pending at a time.
     */
    val stopRunnable: AlarmRunnable

    init {
        alarmTag = "corrida-alarme"
        notificationId = 4242
        handler = Handler(Looper.getMainLooper())
        stopRunnable = AlarmRunnable(0, this)
    }

    /**
     * Reads the context from appContext.reactContextHolder; when that yields null,
     * Failures.illegalState is called with "sem contexto" instead of returning a context. Every
     * system-service lookup and activity launch in this module goes through here.
     */
    fun getReactContext(): ReactApplicationContext {
        val context = appContext.reactContextHolder.get()
        if (context != null) {
            return context
        }

        Failures.illegalState("sem contexto")
        return null!!
    }

    /**
     * Each step has its own try, so an exception from stop() does not skip release() or the
     * vibrator cancel, and both fields are nulled even when those calls throw. With nothing
     * playing, it only sets the fields to null.
     */
    fun stopAlarm() {
        try {
            player?.stop()
        } catch (ignored: Exception) {
        }
        try {
            player?.release()
        } catch (ignored: Exception) {
        }
        player = null
        try {
            vibrator?.cancel()
        } catch (ignored: Exception) {
        }
        vibrator = null
    }

    fun dismissAlarm() {
        // Removing the pending stopRunnable first keeps it from firing after the alarm was
        // dismissed.
        handler.removeCallbacks(stopRunnable)
        stopAlarm()
        try {
            val lock = wakeLock
            // The isHeld check avoids calling release() on a lock that is no longer held.
            if (lock != null && lock.isHeld) {
                lock.release()
            }
        } catch (ignored: Exception) {
        }
        wakeLock = null
        try {
            // Any exception from the context, the service lookup or the cast is swallowed, so the
            // lock-screen flags below are still cleared.
            val systemService = getReactContext().getSystemService(Context.NOTIFICATION_SERVICE)
            (systemService as NotificationManager).cancel(notificationId)
        } catch (ignored: Exception) {
        }
        // false undoes the flags set for showing over the lock screen; nothing happens when there
        // is no current activity.
        setShowOverLockscreen(appContext.currentActivity(), false)
    }

    override fun definition(): ModuleDefinitionResult {
        // The section opened here is closed by Trace.endSection on both the normal and the
        // exception path.
        Tracing.beginSection(".ModuleDefinition", "[ExpoModulesCore] ", CorridaAlarmModule::class.java)
        val moduleDefinition: ModuleDefinitionResult
        try {
            val builder = ModuleDefinitionBuilder(this, false)
            val definitions = builder.functions
            val converters = builder.converters
            builder.name = "AlertaCorrida"
            // Argument types are looked up in ArgumentTypes.cache by Pair(class, false). On a
            // miss, a TypeDescriptor is built; if that throws, the FailureResult becomes null and
            // TypeConversions.toDescriptor(Reflections.typeOf(...)) supplies the descriptor
            // instead. The new ArgumentType is not written back to ArgumentTypes.cache.
            var mostrarArg0 = ArgumentTypes.cache[Pair(Reflections.factory.classOf(String::class.java), false)]
            if (mostrarArg0 == null) {
                val created: Any = try {
                    val classifier = TypeClassifiers.of(TypeKinds.STRING)
                    TypeDescriptor(classifier, ParamTypeArgs.MOSTRAR_0)
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                val descriptor = (if (created is FailureResult) null else created) as TypeDescriptor?
                val resolved = descriptor ?: TypeConversions.toDescriptor(Reflections.typeOf(String::class.java))
                mostrarArg0 = ArgumentType(resolved, converters)
            }
            var mostrarArg1 = ArgumentTypes.cache[Pair(Reflections.factory.classOf(String::class.java), false)]
            if (mostrarArg1 == null) {
                val created: Any = try {
                    val classifier = TypeClassifiers.of(TypeKinds.STRING)
                    TypeDescriptor(classifier, ParamTypeArgs.MOSTRAR_1)
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                val descriptor = (if (created is FailureResult) null else created) as TypeDescriptor?
                val resolved = descriptor ?: TypeConversions.toDescriptor(Reflections.typeOf(String::class.java))
                mostrarArg1 = ArgumentType(resolved, converters)
            }
            // The cache key uses the boxed Int class, while the fallback uses Int::class.java held
            // in intClass, which tocar reuses below.
            var mostrarArg2 = ArgumentTypes.cache[Pair(Reflections.factory.classOf(Int::class.javaObjectType), false)]
            val intClass: Class<Int> = Int::class.java
            if (mostrarArg2 == null) {
                val created: Any = try {
                    val classifier = TypeClassifiers.of(TypeKinds.INT)
                    TypeDescriptor(classifier, ParamTypeArgs.MOSTRAR_2)
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                val descriptor = (if (created is FailureResult) null else created) as TypeDescriptor?
                val resolved = descriptor ?: TypeConversions.toDescriptor(Reflections.typeOf(intClass))
                mostrarArg2 = ArgumentType(resolved, converters)
            }
            val mostrarArgs = arrayOf(mostrarArg0, mostrarArg1, mostrarArg2)
            val returnTypes = ReturnTypes.cache
            // Unlike argument types, a missing ReturnType is built and stored in
            // ReturnTypes.cache, so later lookups for the same class reuse it.
            var mostrarReturn = returnTypes[Unit::class.java]
            if (mostrarReturn == null) {
                val converter = ResultConverters.find(Unit::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Unit::class.java, null)
                mostrarReturn = ReturnType(resolvedConverter)
                returnTypes[Unit::class.java] = mostrarReturn
            }
            // The index passed to AlarmFunctionBody picks which body runs; it does not follow
            // registration order, since parar uses 3 and sobreBloqueio uses 2.
            val mostrarBody = AlarmFunctionBody(this, 0)
            // mostrar takes two strings and an int and returns Unit.
            definitions["mostrar"] = SyncFunction("mostrar", mostrarArgs, mostrarReturn, mostrarBody)
            var tocarArg0 = ArgumentTypes.cache[Pair(Reflections.factory.classOf(Int::class.javaObjectType), false)]
            if (tocarArg0 == null) {
                val created: Any = try {
                    val classifier = TypeClassifiers.of(TypeKinds.INT)
                    TypeDescriptor(classifier, ParamTypeArgs.TOCAR_0)
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                val descriptor = (if (created is FailureResult) null else created) as TypeDescriptor?
                val resolved = descriptor ?: TypeConversions.toDescriptor(Reflections.typeOf(intClass))
                tocarArg0 = ArgumentType(resolved, converters)
            }
            val tocarArgs = arrayOf(tocarArg0)
            var tocarReturn = returnTypes[Boolean::class.javaObjectType]
            if (tocarReturn == null) {
                val converter = ResultConverters.find(Boolean::class.javaObjectType)
                val resolvedConverter = converter ?: ResultConverters.create(Boolean::class.javaObjectType, null)
                tocarReturn = ReturnType(resolvedConverter)
                returnTypes[Boolean::class.javaObjectType] = tocarReturn
            }
            val tocarBody = AlarmFunctionBody(this, 1)
            // tocar takes one int and returns a boxed Boolean.
            definitions["tocar"] = SyncFunction("tocar", tocarArgs, tocarReturn, tocarBody)
            val pararArgs = arrayOf<ArgumentType>()
            // The first miss for Any::class.java fills the cache here, so the lookups for
            // podeTelaCheia, abrirAjusteTelaCheia, podeSobrepor and abrirAjusteSobrepor hit it in
            // the same call.
            var pararReturn = returnTypes[Any::class.java]
            if (pararReturn == null) {
                val converter = ResultConverters.find(Any::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Any::class.java, null)
                pararReturn = ReturnType(resolvedConverter)
                returnTypes[Any::class.java] = pararReturn
            }
            val pararBody = AlarmFunctionBody(this, 3)
            definitions["parar"] = SyncFunction("parar", pararArgs, pararReturn, pararBody)
            var sobreBloqueioArg0 = ArgumentTypes.cache[Pair(Reflections.factory.classOf(Boolean::class.javaObjectType), false)]
            if (sobreBloqueioArg0 == null) {
                val created: Any = try {
                    val classifier = TypeClassifiers.of(TypeKinds.BOOLEAN)
                    TypeDescriptor(classifier, ParamTypeArgs.SOBRE_BLOQUEIO_0)
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                val descriptor = (if (created is FailureResult) null else created) as TypeDescriptor?
                val resolved = descriptor ?: TypeConversions.toDescriptor(Reflections.typeOf(Boolean::class.java))
                sobreBloqueioArg0 = ArgumentType(resolved, converters)
            }
            val sobreBloqueioArgs = arrayOf(sobreBloqueioArg0)
            // This uses the same key as tocar's return type, so it finds the ReturnType stored or
            // found there.
            var sobreBloqueioReturn = returnTypes[Boolean::class.javaObjectType]
            if (sobreBloqueioReturn == null) {
                val converter = ResultConverters.find(Boolean::class.javaObjectType)
                val resolvedConverter = converter ?: ResultConverters.create(Boolean::class.javaObjectType, null)
                sobreBloqueioReturn = ReturnType(resolvedConverter)
                returnTypes[Boolean::class.javaObjectType] = sobreBloqueioReturn
            }
            val sobreBloqueioBody = AlarmFunctionBody(this, 2)
            definitions["sobreBloqueio"] = SyncFunction("sobreBloqueio", sobreBloqueioArgs, sobreBloqueioReturn, sobreBloqueioBody)
            val podeTelaCheiaArgs = arrayOf<ArgumentType>()
            var podeTelaCheiaReturn = returnTypes[Any::class.java]
            if (podeTelaCheiaReturn == null) {
                val converter = ResultConverters.find(Any::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Any::class.java, null)
                podeTelaCheiaReturn = ReturnType(resolvedConverter)
                returnTypes[Any::class.java] = podeTelaCheiaReturn
            }
            val podeTelaCheiaBody = AlarmFunctionBody(this, 4)
            definitions["podeTelaCheia"] = SyncFunction("podeTelaCheia", podeTelaCheiaArgs, podeTelaCheiaReturn, podeTelaCheiaBody)
            val abrirAjusteTelaCheiaArgs = arrayOf<ArgumentType>()
            var abrirAjusteTelaCheiaReturn = returnTypes[Any::class.java]
            if (abrirAjusteTelaCheiaReturn == null) {
                val converter = ResultConverters.find(Any::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Any::class.java, null)
                abrirAjusteTelaCheiaReturn = ReturnType(resolvedConverter)
                returnTypes[Any::class.java] = abrirAjusteTelaCheiaReturn
            }
            val abrirAjusteTelaCheiaBody = AlarmFunctionBody(this, 5)
            definitions["abrirAjusteTelaCheia"] = SyncFunction("abrirAjusteTelaCheia", abrirAjusteTelaCheiaArgs, abrirAjusteTelaCheiaReturn, abrirAjusteTelaCheiaBody)
            val podeSobreporArgs = arrayOf<ArgumentType>()
            var podeSobreporReturn = returnTypes[Any::class.java]
            if (podeSobreporReturn == null) {
                val converter = ResultConverters.find(Any::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Any::class.java, null)
                podeSobreporReturn = ReturnType(resolvedConverter)
                returnTypes[Any::class.java] = podeSobreporReturn
            }
            val podeSobreporBody = AlarmFunctionBody(this, 6)
            definitions["podeSobrepor"] = SyncFunction("podeSobrepor", podeSobreporArgs, podeSobreporReturn, podeSobreporBody)
            val abrirAjusteSobreporArgs = arrayOf<ArgumentType>()
            var abrirAjusteSobreporReturn = returnTypes[Any::class.java]
            if (abrirAjusteSobreporReturn == null) {
                val converter = ResultConverters.find(Any::class.java)
                val resolvedConverter = converter ?: ResultConverters.create(Any::class.java, null)
                abrirAjusteSobreporReturn = ReturnType(resolvedConverter)
                returnTypes[Any::class.java] = abrirAjusteSobreporReturn
            }
            val abrirAjusteSobreporBody = AlarmFunctionBody(this, 7)
            definitions["abrirAjusteSobrepor"] = SyncFunction("abrirAjusteSobrepor", abrirAjusteSobreporArgs, abrirAjusteSobreporReturn, abrirAjusteSobreporBody)
            // Reached only when every registration above succeeds; any throw closes the trace
            // section and is rethrown.
            moduleDefinition = builder.buildModule()
        } catch (e: Throwable) {
            Trace.endSection()
            throw e
        }
        Trace.endSection()
        return moduleDefinition
    }

    fun startAlarm(seconds: Int) {
        // A previous player and vibrator are released before new ones replace them.
        stopAlarm()
        var player: MediaPlayer? = null
        try {
            // Falls back through these three RingtoneManager types in that order, stopping at the
            // first non-null URI. If all are null, setDataSource receives null. Any exception in
            // this block is swallowed and the new player released, and this.player stays null
            // because it is assigned only after start().
            var defaultUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            if (defaultUri == null) {
                defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                if (defaultUri == null) {
                    defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
            }
            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            player.setDataSource(getReactContext(), defaultUri)
            // Looping means the sound does not end on its own; it stops only when stop() is called
            // on the player.
            player.setLooping(true)
            player.prepare()
            player.start()
            this.player = player
        } catch (ignored: Exception) {
            player?.release()
        }
        // Sound and vibration are set up in separate try blocks, so a failure in one does not
        // prevent the other, and the stop timer below is posted in every case.
        try {
            val sdk: Int = Build.VERSION.SDK_INT
            val defaultVibrator: Vibrator
            // From API 31, the vibrator comes from VibratorManager.getDefaultVibrator; older
            // versions use the "vibrator" service directly.
            if (sdk >= Build.VERSION_CODES.S) {
                val systemService = getReactContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                defaultVibrator = (systemService as VibratorManager).getDefaultVibrator()
            } else {
                val systemService = getReactContext().getSystemService(Context.VIBRATOR_SERVICE)
                defaultVibrator = systemService as Vibrator
            }
            // Durations in milliseconds alternate off and on, starting with 0 ms off: 700 on, 400
            // off, 700 on, 900 off, 2700 ms per cycle.
            val pattern: LongArray = longArrayOf(0L, 700L, 400L, 700L, 900L)
            if (sdk >= Build.VERSION_CODES.O) {
                defaultVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                // Repeat index 0 restarts the pattern from its first element, so vibration
                // continues until cancel().
                defaultVibrator.vibrate(pattern, 0)
            }
            // Stored only after vibrate() returns, so stopAlarm cancels only a vibrator that was
            // started.
            vibrator = defaultVibrator
        } catch (ignored: Exception) {
        }
        handler.removeCallbacks(stopRunnable)
        // The delay is seconds.coerceIn(1, 120) times 1000, so a result of 30 fires
        // stopRunnable after 30000 ms.
        handler.postDelayed(stopRunnable, seconds.coerceIn(1, 120) * 1000L)
    }

    companion object {
        /**
         * The flag is needed because the intent is started from the React application context
         * rather than from an activity. If that launch throws, this package's app details settings
         * screen opens instead, and an exception from that second launch is not caught.
         */
        @JvmStatic
        fun startActivitySafely(module: CorridaAlarmModule, intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                module.getReactContext().startActivity(intent)
            } catch (e: Exception) {
                module.getReactContext().startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + module.getReactContext().getPackageName()),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        /**
         * Does nothing for a null activity; show true adds and false removes the same flags, so
         * dismissAlarm's call undoes a show call.
         */
        @JvmStatic
        fun setShowOverLockscreen(activity: Activity?, show: Boolean) {
            if (activity == null) {
                return
            }
            // API 27 and later use the Activity methods; older versions set the window flags named
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(show)
                activity.setTurnScreenOn(show)
            } else {
                val window = activity.window
                if (show) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                }
            }
            val window = activity.window
            // The keep-screen-on flag is set or cleared on every API level, after the
            // version-specific branch.
            if (show) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                return
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
