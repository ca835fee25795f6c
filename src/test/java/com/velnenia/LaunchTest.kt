/*
 * Robolectric tests of where the splash screen leads: login after a delay when signed out, home
 * when signed in, and a toast and finish when the phone-state permission is denied. grant gives
 * that permission up front, so the first two tests skip the prompt.
 */
package com.velnenia

import android.Manifest
import android.content.pm.PackageManager
import com.velnenia.proxy.R
import com.velnenia.ui.home.ProxyActivity
import com.velnenia.ui.login.LoginActivity
import com.velnenia.ui.splash.SplashActivity
import com.velnenia.util.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    @Test
    fun loggedOutReachesLoginAfterHalfASecond() {
        grant()
        val splash = launchApp()
        assertTrue(splash is SplashActivity)
        // Nothing is started at launch; the move to login comes only after idle(500).
        assertNull(nextStarted(splash))
        idle(500)
        val login = start(nextStarted(splash)!!)
        println("Reached: ${login.javaClass.name}")
        assertTrue(login is LoginActivity)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loggedInReachesHome() {
        grant()
        SharedPrefUtil.putLoggedInStatus(app, true)
        val splash = launchApp()
        assertEquals(ProxyActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedPermissionToastsAndFinishes() {
        val splash = launchApp()
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered straight to the permission callback, as a user's answer would
        // be.
        splash.onRequestPermissionsResult(
            SplashActivity.PERMISSION_READ_PHONE_STATE,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(app.getString(R.string.error_permission), lastToast())
        assertTrue(splash.isFinishing)
        idle(600)
        // The only recorded start is the permission request itself. None follows after 600 ms, so
        // the delayed move to login does not fire after a denial.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(splash)!!.action)
        assertNull(nextStarted(splash))
    }
}
