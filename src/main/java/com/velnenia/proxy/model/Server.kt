package com.velnenia.proxy.model

/**
 * A VPN profile the user can connect to: its name and flag, the path of its downloaded profile
 * file, and the credentials that go with it.
 */
data class Server(
    val country: String?,
    val flagUrl: String?,
    val ovpn: String?,
    val userName: String?,
    val password: String?,
    var isConnected: Boolean = false
)
