/*
 * Robolectric tests of the signed-in account on the home screen: the saved expiry date, refusals
 * from the PIN check, the support link, and logout through its confirm dialog. Each test gets a
 * new StandIn, whose url serves as the API base. Its answer sets the reply for one path, requests
 * records what arrived, and tearDown closes it. Replies arrive off the main thread, so the tests
 * poll with waitUntil. Before asserting that something did not happen, they sleep and call idle so
 * late replies can land.
 */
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
        val home = homeScreen()
        assertEquals("2030-01-01", home.findViewById<TextView>(R.id.expiryDateTextView)!!.text.toString())
        // The stored file list shows that home has made its startup calls. The pause that follows
        // gives an unwanted PIN check time to finish.
        waitUntil { SharedPrefUtil.getOVPNFilesResponse(app) != null }
        Thread.sleep(300)
        idle()
        // A check that was asked would meet the stand-in's refusal, wipe the state and open login.
        assertFalse(home.isFinishing)
        assertEquals("2030-01-01", SharedPrefUtil.getExpiryDate(app))
    }

    @Test
    fun refusedPinWipesEverythingAndOpensLogin() {
        // With no saved expiry date, home asks the API to check the PIN, and the reply is the
        // refusal expected below.
        signIn(api.url, null)
        val profiles = storedProfiles(api)
        val home = homeScreen()
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("Your PIN not found", lastToast())
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        assertNull(SharedPrefUtil.getExpiryDate(app))
        // The folder that storedProfiles filled must be deleted along with the saved session.
        assertFalse(profiles.exists())
    }

    @Test
    fun pinCheckMapsEveryKnownRefusal() {
        val viewModel = ProxyViewModel()
        for (refusal in listOf("Pin expired", "PIN is blocked", "PIN not found", "Reseller blocked",
                "Parent reseller blocked", "IMI blank")) {
            signIn(api.url, null)
            // The phrase is followed by extra words, so it must be recognised inside a longer
            // reply.
            api.answer("/check_pin", """{"data":"$refusal since today"}""")
            // Resetting the flag keeps the wait below from passing on the previous round's result.
            viewModel.isExpired.value = false
            viewModel.checkPinExpiry(app, null, 1)
            waitUntil { viewModel.isExpired.value == true }
            // The phrase is the assertion message, so a failure names the refusal that was not
            // handled.
            assertFalse(refusal, SharedPrefUtil.getLoggedInStatus(app))
        }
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

    /** Home with stored profiles, the logout dialog answered; the VPN engine runs first when asked. */
    private fun logOut(answer: Int, vpnRunning: Boolean): android.app.Activity {
        signIn(api.url)
        storedProfiles(api)
        val home = homeScreen()
        // Started directly, so that logout finds a running engine to stop.
        if (vpnRunning) VpnEngine.start(app, "client", "user", "pass")
        home.findViewById<android.view.View>(R.id.logOutImageView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        idle()
        return home
    }

    @Test
    fun logoutYesStopsTheVpnWipesEverythingAndOpensLogin() {
        val home = logOut(DialogInterface.BUTTON_POSITIVE, true)
        // The engine must already be stopped once the dialog click has been handled.
        assertFalse(VpnEngine.isRunning())
        // The engine's PREPARING re-checks the PIN too: its refusal may arrive before the logout.
        waitUntil { home.isFinishing && lastToast() in listOf("Logged out successfully", "Your PIN not found") }
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        assertFalse(java.io.File(app.cacheDir, "profile").exists())
    }

    @Test
    fun logoutNoLeavesAllAsItWas() {
        val home = logOut(DialogInterface.BUTTON_NEGATIVE, false)
        // Waiting first means any logout wrongly begun would have run before the checks.
        Thread.sleep(300)
        idle()
        assertFalse(home.isFinishing)
        assertTrue(SharedPrefUtil.getLoggedInStatus(app))
        assertTrue(java.io.File(app.cacheDir, "profile").exists())
    }

    @Test
    fun logoutAnswerOtherThanTheExactTextKeepsTheSession() {
        // This reply differs from the expected text only by its trailing mark, so the session and
        // the profiles must stay.
        api.answer("/logout", """{"data":"Logged out successfully!"}""")
        val home = logOut(DialogInterface.BUTTON_POSITIVE, false)
        // The logout request reaching the API shows that Yes was acted on. The pause then lets its
        // reply be handled.
        waitUntil { api.requests.isNotEmpty() }
        Thread.sleep(200)
        idle()
        assertFalse(home.isFinishing)
        assertTrue(SharedPrefUtil.getLoggedInStatus(app))
        assertTrue(java.io.File(app.cacheDir, "profile").exists())
    }
}
