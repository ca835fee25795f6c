/*
 * Declares RxJava Single sources for fetching the OVPN file list and downloading one listed file,
 * each resolved against a nullable base URL.
 */
package com.velnenia.repository

import android.content.Context

import com.velnenia.webservice.response.OVPNFileResponse
import com.velnenia.webservice.response.OVPNFilesResponse

import io.reactivex.Single

import okhttp3.ResponseBody

interface FileRepository {

    fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse>

    fun downloadFile(
        baseUrl: String?,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Single<ResponseBody>
}
