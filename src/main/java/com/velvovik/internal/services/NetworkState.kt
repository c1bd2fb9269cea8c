/*
 * Reports whether the device is online and which OpenRTB connection type it uses, and holds back
 * background tasks until a network appears. runWhenConnected either hands a task to SdkExecutor at
 * once or adds it to the waiting list and registers a network callback. When that callback fires,
 * it empties the list into SdkExecutor. The waiting list is shared between callers and the
 * callback thread, so it is only touched inside a lock on itself.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyManager
import com.velvovik.sdk.base.SdkExecutor

/**
 * The device's network state from ConnectivityManager. Without a context or the
 * ACCESS_NETWORK_STATE permission the network counts as connected, so calls are tried anyway.
 */
internal class NetworkState {

    private val waiting = ArrayList<Runnable>()

    @Volatile
    private var callbackRegistered = false

    private val manager: ConnectivityManager?
        get() = Services.contextService.application
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        // With no ConnectivityManager, for example before an application is set, the network
        // counts as connected.
        val manager = manager ?: return true
        // An active network that reports itself disconnected, or no active network at all, gives
        // false; a thrown exception gives true.
        return runCatching { manager.activeNetworkInfo?.isConnected == true }.getOrDefault(true)
    }

    /** Runs the task in the background now when connected, else once a network is available. */
    fun runWhenConnected(task: Runnable) {
        if (isConnected()) {
            SdkExecutor.execute(task)
            return
        }
        // The lock is needed because onAvailable drains this list on a callback thread.
        synchronized(waiting) { waiting.add(task) }
        registerCallback()
    }

    private fun registerCallback() {
        // Nothing here unregisters the callback, so one registration serves every later wait.
        if (callbackRegistered) return
        val manager = manager ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        runCatching {
            manager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The copy is cleared under the lock, so each task runs once and tasks added
                    // afterwards wait for the next onAvailable.
                    val tasks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
                    tasks.forEach { SdkExecutor.execute(it) }
                }
            })
            // The flag is set only after registration succeeds; if registration throws, the next
            // queued task tries again.
            callbackRegistered = true
        }
    }

    /**
     * OpenRTB connection type: 1 ethernet, 2 wifi, 4 2G, 5 3G, 6 4G, 7 5G, 3 other cellular, 0
     * unknown.
     */
    @Suppress("DEPRECATION")
    fun getConnectionType(): Int {
        // A missing manager, a thrown exception or no active network all give 0.
        val info = runCatching { manager?.activeNetworkInfo }.getOrNull() ?: return 0
        return when (info.type) {
            ConnectivityManager.TYPE_ETHERNET -> 1
            ConnectivityManager.TYPE_WIFI -> 2
            // For example, subtype HSPAP gives 5 and LTE gives 6; any unlisted cellular subtype
            // gives 3.
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 4
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 5
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> 6
                TelephonyManager.NETWORK_TYPE_NR -> 7
                else -> 3
            }
            else -> 0
        }
    }
}
