package com.velnenia.webservice.response

/**
 * The API's answer to login, the PIN check and logout: a message, or the PIN's expiry date.
 */
data class ApiCallback(val data: String?)
