/*
 * Turns Retrofit callbacks into RxJava Singles. Each method gets a service from ApiClient for the
 * given base URL, enqueues the call and emits the response body on success. A transport failure,
 * or a response with no body, becomes the Single's error. Because Single.create runs its block
 * once per subscriber, each subscription starts a new request. downloadFile also hands the body to
 * FileUtil for writing to disk before it emits success.
 */
package com.velnenia.repository

import android.content.Context
import android.util.Log

import com.velnenia.util.FileUtil
import com.velnenia.webservice.ApiClient
import com.velnenia.webservice.response.OVPNFileResponse
import com.velnenia.webservice.response.OVPNFilesResponse

import io.reactivex.Single
import io.reactivex.SingleEmitter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class FileRepositoryImpl : FileRepository {

    override fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse> {
        return Single.create { emitter: SingleEmitter<OVPNFilesResponse> ->

            ApiClient.getApiService(baseUrl)
                ?.getFiles()?.enqueue(object : Callback<OVPNFilesResponse> {
                    // Network or conversion failures reach subscribers as the Single's error.
                    override fun onFailure(call: Call<OVPNFilesResponse>?, t: Throwable) {
                        emitter.onError(t)
                    }

                    override fun onResponse(
                        call: Call<OVPNFilesResponse>?,
                        response: Response<OVPNFilesResponse>?
                    ) {
                        // Only a non-null body is emitted as success; an error status fails.
                        response?.body()?.let { response -> emitter.onSuccess(response) }
                            ?: emitter.onError(HttpException(response!!))
                    }
                })
        }
    }

    /**
     * Fetches fileResponse.downloadUrl through the service for baseUrl; the context is used here
     * only to save the downloaded file.
     */
    override fun downloadFile(baseUrl: String?, fileResponse: OVPNFileResponse, context: Context): Single<ResponseBody> {
        return Single.create { emitter ->
            ApiClient.getApiService(baseUrl)
                ?.downloadFile(fileResponse.downloadUrl)
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.d("LoginViewModel", "${fileResponse.profileName} is error...")
                        emitter.onError(t)
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // The file is written before onSuccess is called, so the write has
                        // finished by the time subscribers receive the body; an empty body skips
                        // the write and fails with the HTTP status.
                        response.body()?.let {
                            Log.d("LoginViewModel", "${fileResponse.profileName} is downloaded...")
                            FileUtil.writeResponseBodyToDisk(it, fileResponse, context)
                            emitter.onSuccess(it)
                        } ?: emitter.onError(HttpException(response))
                    }
                })
        }
    }
}
