/*
 * Gives the splash screen its login check by reading the stored logged-in flag through
 * SharedPrefUtil.
 */
package com.velnenia.ui.splash

import android.content.Context

import com.velnenia.core.BaseViewModel
import com.velnenia.util.SharedPrefUtil

class SplashViewModel : BaseViewModel() {

    fun isLoggedIn(context: Context): Boolean {
        return SharedPrefUtil.getLoggedInStatus(context)
    }
}
