package com.normerex.aicoach

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.normerex.aicoach.data.LocalStore
import com.normerex.stubs.SupabaseStandIn
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs [block] on another thread, as the WebView's bridge thread does (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T {
    val pool = Executors.newSingleThreadExecutor()
    try {
        return pool.submit(Callable { block() }).get(60, TimeUnit.SECONDS)
    } finally {
        pool.shutdown()
    }
}

/** Closes the process-wide store and forgets it, so that the next test opens its own application's files. */
fun forgetStore() {
    val field = LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as LocalStore?)?.close()
    field.set(null, null)
}

/** A launched MainActivity and the bridge it registered on its WebView: the page's side of the app. */
class Page(val activity: MainActivity) {
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME) as NormerexBridge

    private val resolved = HashMap<Int, JSONObject>()
    private var lastSeen: String? = null

    /** The payload the page receives for [callId], once the main looper has run the hand-over. */
    fun awaitResolve(callId: Int): JSONObject {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) {
            note()
            while (!looper.isIdle) { looper.runOneTask(); note() }
            resolved.remove(callId)?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("callId $callId was never resolved")
    }

    /** Keeps each resolve handed to the WebView, which records only the last script. */
    private fun note() {
        val js = shadowOf(web).lastEvaluatedJavascript ?: return
        if (js === lastSeen || !js.startsWith("${MainActivity.RESOLVE_FUNCTION}(")) return
        lastSeen = js
        val args = js.substringAfter('(').removeSuffix(")")
        resolved[args.substringBefore(", ").toInt()] = JSONObject(args.substringAfter(", "))
    }

    companion object {
        /** Starts MainActivity on a device that is online over Wi-Fi, with the Supabase stand-in running. */
        fun start(): Page {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            SupabaseStandIn.start()
            return Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
