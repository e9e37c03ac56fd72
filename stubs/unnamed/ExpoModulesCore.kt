/*
 * Stand-in for Expo's module host (expo-modules-core): the module base with its app context, the
 * definition builder, and the argument and return types, so that a caller can call a module's
 * functions by name with JavaScript-like arguments.
 */
package unnamed

import android.app.Activity
import android.os.Trace
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType

class AppContext(val reactContextHolder: WeakReference<ReactApplicationContext> = WeakReference(null)) {
    fun currentActivity(): Activity? = reactContextHolder.get()?.currentActivity
}

abstract class ModuleBase {
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinitionResult
}

typealias TypeConverters = Map<KClassifier, (Any?) -> Any?>

class ModuleDefinitionBuilder(val module: ModuleBase, val eager: Boolean) {
    var name: String? = null

    val functions = LinkedHashMap<String, SyncFunction>()

    // Only String, Int and Boolean have converters in this stub, and any other classifier fails in
    // getValue; expo-modules-core converts many more argument types, such as doubles, lists and
    // maps.
    val converters: TypeConverters = mapOf(
        String::class to { value -> value as String },
        Int::class to { value -> (value as Number).toInt() },
        Boolean::class to { value -> value as Boolean },
    )

    fun buildModule() = ModuleDefinitionResult(name ?: module.javaClass.simpleName, functions)
}

class ModuleDefinitionResult(val name: String, val functions: Map<String, SyncFunction>) {
    fun call(function: String, vararg args: Any?): Any? {
        val target = functions[function] ?: throw IllegalArgumentException("Module '$name' has no function '$function'")
        return target.call(args.toList())
    }
}

class SyncFunction(val name: String, val args: Array<ArgumentType>, val returnType: ReturnType, val body: (Array<Any?>) -> Any?) {
    fun call(values: List<Any?>): Any? {
        if (values.size != args.size) {
            throw IllegalArgumentException("Call to function '$name' has been rejected: it takes ${args.size} arguments, ${values.size} given")
        }
        val converted = arrayOfNulls<Any?>(args.size)
        for (i in args.indices) {
            converted[i] = try {
                args[i].convert(values[i])
            } catch (e: RuntimeException) {
                throw IllegalArgumentException("Call to function '$name' has been rejected: argument $i, ${values[i]}, is not ${(args[i].descriptor.classifier as KClass<*>).simpleName}", e)
            }
        }
        return returnType.convert(body(converted))
    }
}

class TypeDescriptor(val classifier: KClassifier, val type: KType)

class ArgumentType(val descriptor: TypeDescriptor, val converters: TypeConverters) {
    fun convert(value: Any?): Any? = converters.getValue(descriptor.classifier)(value)
}

object ArgumentTypes {
    val cache = HashMap<Pair<KClass<*>, Boolean>, ArgumentType>()
}

class ReturnType(val converter: (Any?) -> Any?) {
    fun convert(value: Any?): Any? = converter(value)
}

object ReturnTypes {
    val cache = HashMap<Class<*>, ReturnType>()
}

object ResultConverters {
    private val made = HashMap<Class<*>, (Any?) -> Any?>()

    fun find(type: Class<*>): ((Any?) -> Any?)? = made[type]

    /**
     * Unit goes to JavaScript as null, every other value as it is.
     */
    fun create(type: Class<*>, options: Any?): (Any?) -> Any? = made.getOrPut(type) { { value -> if (value == Unit) null else value } }
}

enum class TypeKinds(val kClass: KClass<*>) {
    STRING(String::class),
    INT(Int::class),
    BOOLEAN(Boolean::class),
}

object TypeClassifiers {
    fun of(kind: TypeKinds): KClassifier = kind.kClass
}

object TypeConversions {
    fun toDescriptor(type: KType) = TypeDescriptor(type.classifier!!, type)
}

class ClassFactory {
    fun classOf(type: Class<*>): KClass<*> = type.kotlin
}

object Reflections {
    val factory = ClassFactory()

    fun typeOf(type: Class<*>): KType = kotlin.jvm.internal.Reflection.typeOf(type)
}

object Tracing {
    fun beginSection(name: String, prefix: String, module: Class<*>) {
        Trace.beginSection(prefix + module.simpleName + name)
    }
}
