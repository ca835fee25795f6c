/*
 * Shared ViewModel base exposing LiveData for toasts and both loaders, created lazily on first
 * access. Rx subscriptions passed to addDisposable are held together and disposed in onCleared.
 * checkNetwork reports missing connectivity through toastMessage. setUpBaseUrl rotates through
 * BuildConfig.API_URLS in key order, persisting the chosen URL and its 1-based position with
 * SharedPrefUtil, so each call moves one step past the saved position and wraps to the first.
 */
package com.velnenia.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.velnenia.proxy.BuildConfig
import com.velnenia.proxy.R
import com.velnenia.util.Constants.SELECTED_URL_INDEX
import com.velnenia.util.SharedPrefUtil
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseViewModel : ViewModel() {

    val toastMessage by lazy { MutableLiveData<String>() }
    val showLoader by lazy { MutableLiveData<Boolean>() }
    val showDownloadingLoader by lazy { MutableLiveData<Boolean>() }
    private val compositeDisposable by lazy { CompositeDisposable() }

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription added through addDisposable when the ViewModel is destroyed.
        compositeDisposable.dispose()
    }

    protected fun addDisposable(disposable: Disposable?) {
        // A null disposable is ignored.
        disposable?.let {
            compositeDisposable.add(it)
        }
    }

    protected fun checkNetwork(context: Context): Boolean {
        val isNetworkAvailable = isNetworkAvailable(context)
        if (!isNetworkAvailable) {
            // postValue lets this run off the main thread.
            toastMessage.postValue(context.getString(R.string.check_internet_connection))
        }
        return isNetworkAvailable
    }

    /**
     * With three URLs, saved index 1 returns the second URL and saves 2, and saved 2 returns the
     * third and saves 3. Saved 3 is reset to SELECTED_URL_INDEX, which takes the first-URL branch
     * and saves 1. An empty map returns "".
     */
    fun setUpBaseUrl(context: Context): String {
        val urlMap = BuildConfig.API_URLS
        val mapSize = urlMap.size
        var selectedIndex = getSelectedUrlIndex(mapSize, context)

        if (selectedIndex == SELECTED_URL_INDEX) {
            // If selectedIndex is -1, start from the first URL
            val firstKeys = urlMap.keys.iterator()
            if (firstKeys.hasNext()) {
                val firstKey = firstKeys.next()
                val firstUrl = urlMap[firstKey]
                saveUrlWithIndex(context, 1, firstUrl!!)
                return firstUrl
            }
            return ""
        }

        val keys = urlMap.keys.iterator()
        var count = 1

        while (keys.hasNext()) {
            val key = keys.next()
            // The first key whose 1-based position exceeds the saved index is chosen, i.e. the URL
            // right after the saved one.
            if (count > selectedIndex) {
                val nextUrl = urlMap[key]
                saveUrlWithIndex(context, count, nextUrl!!)
                return nextUrl
            }
            count++
        }

        return ""
    }


    /**
     * Stores the URL and its 1-based position together, so the next call continues from here.
     */
    private fun saveUrlWithIndex(context: Context, index: Int, url: String) {
        SharedPrefUtil.putSelectedUrl(context, url)
        SharedPrefUtil.putSelectedUrlIndex(context, index)
    }

   private fun getSelectedUrlIndex(mapSize: Int, context: Context): Int {
        var index = SharedPrefUtil.getSelectedUrlIndex(context)
        // Reaching or passing the map size means the last URL was used, so the stored index is
        // reset to make rotation wrap.
        if (index >= mapSize) {    //last url
            index = SELECTED_URL_INDEX
            SharedPrefUtil.putSelectedUrlIndex(context, SELECTED_URL_INDEX)
        }
        return index
    }


     /**
      * Logs the map size and every key and URL pair under the "Map_URL" tag.
      */
     protected fun printMap() {
        val urlMap = BuildConfig.API_URLS
        val count = urlMap.size
        Log.d("Map_URL", "Size $count Count ${urlMap.size}")
        for (key in urlMap.keys) {
            val url = urlMap[key]
            Log.d("Map_URL", "Key $key value $url")
        }
    }

    private fun isNetworkAvailable(appContext: Context): Boolean {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On M and later, only cellular or Wi-Fi transports count, and missing capabilities give
        // false. Older versions rely on activeNetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true || capabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI) == true)
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return (activeNetworkInfo != null && activeNetworkInfo.isConnected)
        }
    }

}
