// The start: does the Flutter engine's part for the plugin, under Robolectric, and no more.
// Run from the project's root (README): mvn -q -B test -Pexample -Dcalls=FILE -Dproducts=FILE
package example

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.PlayStore
import iap.plugin.IapPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Attaches IapPlugin to the engine and an activity, and sends it calls on channel "yl_iap". */
class Host {
    val messenger = BinaryMessenger()
    val plugin = IapPlugin()
    /**
     * Kept so a test can pass the same binding to onDetachedFromEngine.
     */
    val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    init {
        plugin.onAttachedToEngine(binding)
        // Engine attach comes first; setup() takes the activity through create, start and resume
        // before the plugin is given it.
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    /** Runs the main looper until the reply: the success value, "error CODE: message" or "not implemented". */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // NONE marks that no reply has come yet, so a success whose value is null still ends the
        // wait.
        var reply: Any? = NONE
        messenger.send("yl_iap", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        // A reply given synchronously inside send ends this at once, without running the looper.
        runUntil { reply !== NONE }
        // If the 10 s deadline passes with no reply, the call answers the string "no reply".
        return if (reply === NONE) "no reply" else reply
    }

    /** Runs the main looper, where the plugin answers after IO work, until done or 10 s pass. */
    fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle() runs the tasks queued on the main looper; the sleep gives IO threads time to
            // post theirs.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private companion object {
        /**
         * Compared by identity only, so no value the plugin replies with can equal it.
         */
        val NONE = Any()
    }
}

/** Each line of the calls file: a method name, then optionally its arguments as a JSON object. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        PlayStore.load(File(System.getProperty("products", "example/products.json")))
        val host = Host()
        // Each line is trimmed, and blank lines are skipped before parsing.
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // Split at the first space: `purchaseProduct {"productIdentifier":"coins"}` gives that
            // method and a one-key map; a line without a space gives null arguments.
            val arguments = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { JSONObject(it) }
            @Suppress("UNCHECKED_CAST")
            println("$method -> ${host.call(method, fromJson(arguments) as Map<String, Any?>?)}")
        }
    }

    /**
     * Turns org.json values into the maps, lists and nulls the plugin reads, recursing into nested
     * objects and arrays; numbers and strings pass unchanged.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
