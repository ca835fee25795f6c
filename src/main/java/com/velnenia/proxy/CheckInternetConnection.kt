package com.velnenia.proxy

import android.content.Context
import com.velnenia.util.hasInternetConnection

/**
 * Tells whether a network is connected before a VPN connection is started.
 */
class CheckInternetConnection {
    fun netCheck(context: Context): Boolean = hasInternetConnection(context)
}
