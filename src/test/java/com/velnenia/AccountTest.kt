package com.velnenia

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.velnenia.proxy.R
import com.velnenia.ui.home.ProxyViewModel
import com.velnenia.ui.login.LoginActivity
import com.velnenia.util.SharedPrefUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import vpnengine.VpnEngine

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var api: StandIn

    @Before
    fun setUp() {
        api = StandIn()
    }

    @After
    fun tearDown() = api.close()

    @Test
    fun savedExpiryDateIsShownWithoutAskingTheApi() {
        signIn(api.url, "2030-01-01")
        api.answer("/check_pin", """{"data":"2040-01-01"}""")
        val home = homeScreen()
        assertEquals("2030-01-01", home.findViewById<TextView>(R.id.expiryDateTextView)!!.text.toString())
        Thread.sleep(300)
        idle()
        assertTrue(api.requests.isEmpty())
    }

    @Test
    fun expiryDateIsAskedForShownAndSaved() {
        signIn(api.url, null)
        api.answer("/check_pin", """{"data":"2031-05-05"}""")
        val home = homeScreen()
        val expiry = home.findViewById<TextView>(R.id.expiryDateTextView)!!
        waitUntil { expiry.text.toString() == "2031-05-05" }
        assertEquals("2031-05-05", SharedPrefUtil.getExpiryDate(app))
        assertEquals("login_pin=1234", api.requests.single())
    }

    @Test
    fun refusedPinWipesEverythingAndOpensLogin() {
        signIn(api.url, null)
        val profiles = storedProfiles(api)
        val home = homeScreen()
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("PIN not found", lastToast())
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        assertNull(SharedPrefUtil.getExpiryDate(app))
        assertFalse(profiles.exists())
    }

    @Test
    fun pinCheckMapsKnownRefusalsAndTakesAnythingElseAsTheDate() {
        val viewModel = ProxyViewModel()
        for (refusal in listOf("Pin expired", "PIN is blocked", "PIN not found", "Reseller blocked",
                "Parent reseller blocked", "IMI blank")) {
            signIn(api.url, null)
            api.answer("/check_pin", """{"data":"$refusal since today"}""")
            viewModel.isExpired.value = false
            viewModel.checkPinExpiry(app, null, 1)
            waitUntil { viewModel.isExpired.value == true }
            assertFalse(refusal, SharedPrefUtil.getLoggedInStatus(app))
        }
        signIn(api.url, null)
        api.answer("/check_pin", """{"data":"PIN valid until 2032"}""")
        viewModel.isExpired.value = false
        viewModel.checkPinExpiry(app, null, 1)
        waitUntil { viewModel.expiryDate.value == "PIN valid until 2032" }
        assertEquals(false, viewModel.isExpired.value)
        assertEquals("PIN valid until 2032", SharedPrefUtil.getExpiryDate(app))
    }

    @Test
    fun supportOpensTheSupportPage() {
        signIn(api.url)
        val home = homeScreen()
        home.findViewById<android.view.View>(R.id.gotoSupportTextView)!!.performClick()
        val intent = nextStarted(home)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://vendor.example/support/"), intent.data)
    }

    private fun logOut(answer: Int): android.app.Activity {
        signIn(api.url)
        storedProfiles(api)
        api.answer("/check_pin", """{"data":"2099-12-31"}""")
        val home = homeScreen()
        VpnEngine.start(app, "client", "user", "pass")
        home.findViewById<android.view.View>(R.id.logOutImageView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        idle()
        return home
    }

    @Test
    fun logoutYesStopsTheVpnWipesEverythingAndOpensLogin() {
        val home = logOut(DialogInterface.BUTTON_POSITIVE)
        assertFalse(VpnEngine.isRunning())
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertEquals("Logged out successfully", lastToast())
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        assertFalse(java.io.File(app.cacheDir, "profile").exists())
    }

    @Test
    fun logoutNoLeavesAllAsItWas() {
        val home = logOut(DialogInterface.BUTTON_NEGATIVE)
        Thread.sleep(300)
        idle()
        assertTrue(VpnEngine.isRunning())
        assertFalse(home.isFinishing)
        assertTrue(SharedPrefUtil.getLoggedInStatus(app))
        VpnEngine.stop(app)
    }

    @Test
    fun logoutAnswerOtherThanTheExactTextKeepsTheSession() {
        api.answer("/logout", """{"data":"Logged out successfully!"}""")
        val home = logOut(DialogInterface.BUTTON_POSITIVE)
        waitUntil { api.requests.any { it.startsWith("login_pin") && api.requests.size > 1 } }
        Thread.sleep(200)
        idle()
        assertFalse(home.isFinishing)
        assertTrue(SharedPrefUtil.getLoggedInStatus(app))
        assertTrue(java.io.File(app.cacheDir, "profile").exists())
    }
}
