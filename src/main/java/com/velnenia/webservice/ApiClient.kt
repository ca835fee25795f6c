package com.velnenia.webservice

import com.velnenia.proxy.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ApiService for a base URL. A null base URL means the one in use, which starts as the
 * first of BuildConfig.API_URLS and is switched by updateBaseUrl.
 */
object ApiClient {

    private var baseUrl: String? = BuildConfig.API_URLS.values.firstOrNull()
    private var retrofit: Retrofit? = null

    @JvmStatic
    fun updateBaseUrl(url: String) {
        baseUrl = url
    }

    @JvmStatic
    @Synchronized
    fun getApiService(baseUrl: String?): ApiService? {
        val url = baseUrl ?: this.baseUrl ?: return null
        if (retrofit?.baseUrl()?.toString() != url) {
            retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit?.create(ApiService::class.java)
    }
}
