package com.velnenia.webservice.response

/**
 * One profile of the list. credentials is "user:pass" in Base64.
 */
data class OVPNFileResponse(
    val fileName: String?,
    val flag: String?,
    val profileName: String?,
    val downloadUrl: String?,
    val credentials: String?
)
