/*
 * Lists connection phases from preparing and authentication through connected, reconnecting and no
 * network.
 */
package com.velnenia.core

enum class ConnectionState {
    PREPARING,
    CONNECTED,
    DISCONNECTED,
    TCP_CONNECT,
    WAIT,
    AUTH,
    GET_CONFIG,
    RECONNECTING,
    NO_NETWORK
}
