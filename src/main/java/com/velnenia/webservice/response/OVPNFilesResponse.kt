package com.velnenia.webservice.response

/**
 * The profile list: its version and the files it holds.
 */
data class OVPNFilesResponse(val version: Int, val files: List<OVPNFileResponse>?)
