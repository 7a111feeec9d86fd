/*
 * Reads the device's default network from ConnectivityManager into an immutable Status snapshot,
 * and can watch it for changes. status() resolves the active network and then its capabilities. It
 * returns OFFLINE when the service, the network or the capabilities are missing, or when a
 * SecurityException is thrown. fromCapabilities turns the capabilities into flags and a transport
 * label. watch() registers a default-network callback; each of its events re-reads status() and
 * forwards only values that differ from the previous one.
 */
package com.normerex.aicoach.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.json.JSONObject

/**
 * Network-state reads plus a default-network watcher.
 */
object Connectivity {
    /**
     * As a data class, equality compares all five fields, which watch relies on to drop repeated
     * reports.
     */
    data class Status(
        val online: Boolean,
        val validated: Boolean,
        val metered: Boolean,
        val dataSaver: Boolean,
        val transport: String
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("online", online)
            .put("validated", validated)
            .put("metered", metered)
            .put("dataSaver", dataSaver)
            .put("transport", transport)
    }

    val OFFLINE = Status(online = false, validated = false, metered = false, dataSaver = false, transport = "none")

    fun isOnline(context: Context): Boolean = status(context).online

    fun status(context: Context): Status {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return OFFLINE
        val network = try {
            cm.activeNetwork
        } catch (_: SecurityException) {
            return OFFLINE
        } ?: return OFFLINE
        val caps = try {
            cm.getNetworkCapabilities(network)
        } catch (_: SecurityException) {
            return OFFLINE
        } ?: return OFFLINE
        return fromCapabilities(caps, cm)
    }

    private fun fromCapabilities(caps: NetworkCapabilities, cm: ConnectivityManager): Status {
        // A connected network without the INTERNET capability counts as offline, so every other
        // flag stays false.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return OFFLINE
        val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Data saver only restricts metered networks.
        val dataSaver = metered && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        // Checked in order, so a network carrying both Wi-Fi and cellular transports reports
        // "wifi".
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        return Status(
            online = true,
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            metered = metered,
            dataSaver = dataSaver,
            transport = transport
        )
    }

    fun isMetered(context: Context): Boolean {
        // With no ConnectivityManager this returns true (metered), whereas status() returns
        // OFFLINE with metered false.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        return cm.isActiveNetworkMetered
    }

    /**
     * Registers a default-network callback and returns its unregister function. Consecutive
     * identical statuses are reported only once.
     */
    fun watch(context: Context, onChange: (Status) -> Unit): () -> Unit {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return {}
        val lock = Any()
        var last: Status? = null
        // Ignores the callback's network and capabilities arguments and re-queries the active
        // network instead.
        fun emit() {
            val next = status(context)
            // Compare and update happen under the lock so concurrent callbacks with the same
            // status report it once; onChange runs outside the lock.
            val changed = synchronized(lock) {
                val differs = next != last
                last = next
                differs
            }
            if (changed) onChange(next)
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = emit()
            override fun onLost(network: Network) = emit()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = emit()
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: SecurityException) {
            // When registration is refused, the returned function does nothing and onChange is
            // never invoked.
            return {}
        }
        return {
            // An already-unregistered callback throws IllegalArgumentException, which is swallowed
            // so the returned function can be called repeatedly.
            try {
                cm.unregisterNetworkCallback(callback)
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}
