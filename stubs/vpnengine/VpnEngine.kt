/*
 * Stand-in for the device-level VPN engine, which can't be had here: it makes no tunnel. It takes
 * the profile text and the credentials, refuses an empty profile, and reports the states that an
 * engine passes through (PREPARING, then connecting states, then CONNECTED with byte counts) by
 * the "connectionState" local broadcast, and DISCONNECTED when stopped.
 */
package vpnengine

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object VpnEngine {
    const val ACTION_CONNECTION_STATE = "connectionState"
    const val EXTRA_STATE = "state"
    const val EXTRA_DURATION = "duration"
    const val EXTRA_BYTE_IN = "byteIn"
    const val EXTRA_BYTE_OUT = "byteOut"
    const val STEP_MS = 500L

    private val STATES = listOf("PREPARING", "TCP_CONNECT", "WAIT", "AUTH", "GET_CONFIG", "CONNECTED")
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var running = false

    @JvmStatic
    fun start(context: Context, profile: String, userName: String?, password: String?) {
        require(profile.isNotBlank()) { "The VPN profile is empty" }
        handler.removeCallbacksAndMessages(null)
        running = true
        val appContext = context.applicationContext
        STATES.forEachIndexed { step, state ->
            handler.postDelayed({ send(appContext, state, step * STEP_MS) }, step * STEP_MS)
        }
    }

    @JvmStatic
    fun stop(context: Context) {
        if (!running) return
        handler.removeCallbacksAndMessages(null)
        running = false
        send(context.applicationContext, "DISCONNECTED", 0)
    }

    @JvmStatic
    fun isRunning(): Boolean = running

    private fun send(context: Context, state: String, elapsedMs: Long) {
        val intent = Intent(ACTION_CONNECTION_STATE)
            .putExtra(EXTRA_STATE, state)
            .putExtra(EXTRA_DURATION, "${elapsedMs / 1000}s")
            .putExtra(EXTRA_BYTE_IN, "0 B")
            .putExtra(EXTRA_BYTE_OUT, "0 B")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
