/*
 * Application subclass whose onCreate adds nothing to the framework default.
 */
package com.velnenia

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }

    companion object {
        var calledOnce = false
    }
}
