/*
 * Reports whether any network of type MOBILE, WIFI or WIMAX is connected, by scanning every entry
 * of ConnectivityManager.allNetworkInfo; WIMAX counts as mobile.
 */
package com.velnenia.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle

fun hasInternetConnection(context: Context): Boolean {
    var mobile = false
    var wifi = false
    try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        for (netInfo in connectivityManager!!.allNetworkInfo) {
            if (netInfo.typeName.equals("MOBILE", ignoreCase = true))
                if (netInfo.isConnected)
                    mobile = true
            if (netInfo.typeName.equals("WIFI", ignoreCase = true))
                if (netInfo.isConnected)
                    wifi = true
            if (netInfo.typeName.equals("WIMAX", ignoreCase = true))
                if (netInfo.isConnected)
                    mobile = true
        }
    } catch (e: Exception) {
        val bundle = Bundle()
        bundle.putString("exception", "MA10$e")
    }
    return wifi || mobile
}
