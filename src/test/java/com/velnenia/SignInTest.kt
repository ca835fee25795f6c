/*
 * Robolectric tests of the login screen, which a logged-out user reaches from the launcher through
 * the splash screen. Each test starts its own StandIn API server and stores either its URL or a
 * dead port as the selected URL. It can make one call answer with a fixed body and status through
 * answer, which also records the request bodies. The tests fill the PIN field and tap buttons,
 * then check the toasts, the state stored through SharedPrefUtil, the next started activity and
 * the order in which BuildConfig.API_URLS are tried. waitUntil is used wherever the answer comes
 * back on a network thread.
 */
package com.velnenia

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.michaelflisar.rxbus2.RxBusBuilder
import com.velnenia.events.UrlSelectedEvent
import com.velnenia.proxy.BuildConfig
import com.velnenia.proxy.R
import com.velnenia.ui.login.LoginActivity
import com.velnenia.ui.login.LoginViewModel
import com.velnenia.ui.urlpickerdialog.UrlPickerDialog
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
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var api: StandIn

    @Before
    fun setUp() {
        // Granted before any screen of the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // ANDROID_ID is fixed so that refusedPinIsToastedAndNothingIsStored can find
        // unique_key=device-1 in the login form.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        api = StandIn()
    }

    @After
    fun tearDown() = api.close()

    /** Launcher, then the login screen that a logged-out user reaches. */
    private fun loginScreen(): LoginActivity {
        val splash = launchApp()
        // Runs the main looper 500 ms ahead so that the splash screen's delayed work starts its
        // next activity, which for a logged-out user is the login screen.
        idle(500)
        return start(nextStarted(splash)!!) as LoginActivity
    }

    private fun LoginActivity.enterPinAndLogIn(pin: String) {
        // The text is set directly before the click, so a test with an empty PIN checks how the
        // button itself handles an empty field.
        findViewById<EditText>(R.id.pinEditText).setText(pin)
        findViewById<android.view.View>(R.id.loginButton).performClick()
    }

    @Test
    fun refusedPinIsToastedAndNothingIsStored() {
        // The refusal comes as a 200 answer whose data is the message, and the test expects that
        // message as the toast.
        api.answer("/login", """{"data":"PIN not found"}""")
        // The app sends the call to the selected URL, so it is stored before the login screen
        // opens.
        SharedPrefUtil.putSelectedUrl(app, api.url)
        val login = loginScreen()
        login.enterPinAndLogIn("4321")
        waitUntil { lastToast() == "PIN not found" }
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        // A refused PIN starts no activity.
        assertNull(nextStarted(login))
        // single() also proves that exactly one call was made; the form-encoded body carries the
        // PIN, the device id fixed in setUp and the brand name.
        val form = api.requests.single()
        assertTrue(form.contains("login_pin=4321") && form.contains("unique_key=device-1") && form.contains("brand_name=examplebrand"))
    }

    @Test
    fun lastPinIsFilledInAndAnEmptyPinSendsNothing() {
        // The last stored PIN is filled into the field when the login screen opens.
        SharedPrefUtil.putPin(app, "9876")
        val login = loginScreen()
        assertEquals("9876", login.findViewById<EditText>(R.id.pinEditText).text.toString())
        // The 500 answer makes any call that still goes out show up in requests.
        api.answer("/login", "{}", 500)
        SharedPrefUtil.putSelectedUrl(app, api.url)
        login.enterPinAndLogIn("")
        Thread.sleep(300)
        idle()
        assertTrue(api.requests.isEmpty())
        // An empty PIN shows no toast either.
        assertNull(lastToast())
    }

    @Test
    fun httpErrorToastsLoginError() {
        // A 500 status with no data leads to the generic login_error string.
        api.answer("/login", "{}", 500)
        SharedPrefUtil.putSelectedUrl(app, api.url)
        loginScreen().enterPinAndLogIn("4321")
        waitUntil { lastToast() == app.getString(R.string.login_error) }
    }

    @Test
    fun noNetworkToastsAndSendsNothing() {
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Removing the active network's capabilities makes the app's connectivity check fail, so
        // the call never goes out and check_internet_connection is toasted.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        api.answer("/login", """{"data":"PIN not found"}""")
        SharedPrefUtil.putSelectedUrl(app, api.url)
        loginScreen().enterPinAndLogIn("4321")
        Thread.sleep(300)
        idle()
        assertEquals(app.getString(R.string.check_internet_connection), lastToast())
        assertTrue(api.requests.isEmpty())
    }

    @Test
    fun failedCallMovesToTheNextBaseUrlAndRetries() {
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and a call to that port fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        val first = BuildConfig.API_URLS.values.first()
        // The last URL of the list was in use and is dead: the retry wraps to the first one.
        SharedPrefUtil.putSelectedUrl(app, "http://localhost:$deadPort/")
        // With two entries in API_URLS, index 2 marks the last one as in use, so the next URL
        // after it wraps round to the first.
        SharedPrefUtil.putSelectedUrlIndex(app, BuildConfig.API_URLS.size)
        StandIn(first.substringAfterLast(':').trimEnd('/').toInt()).use {
            loginScreen().enterPinAndLogIn("4321")
            waitUntil { lastToast() == "PIN not found" }
        }
        // The URL that answered stays selected, with index 1 for the first entry.
        assertEquals(first, SharedPrefUtil.getSelectedUrl(app))
        assertEquals(1, SharedPrefUtil.getSelectedUrlIndex(app))
    }

    @Test
    fun loginEndsWithAnErrorOnceEveryUrlFailed() {
        SharedPrefUtil.putSelectedUrl(app, "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        SharedPrefUtil.putSelectedUrlIndex(app, 1)
        loginScreen().enterPinAndLogIn("4321")
        waitUntil { lastToast() == app.getString(R.string.login_error) }
        // Once every URL has failed, the last one of the list is left selected.
        assertEquals(BuildConfig.API_URLS.values.last(), SharedPrefUtil.getSelectedUrl(app))
    }

    @Test
    fun setUpBaseUrlStepsThroughTheUrlsInOrderAndWraps() {
        val urls = BuildConfig.API_URLS.values.toList()
        val viewModel = LoginViewModel()
        // Calls setUpBaseUrl once more than there are URLs, pairing each returned URL with the
        // index stored after that call.
        val picked = (1..urls.size + 1).map { viewModel.setUpBaseUrl(app) to SharedPrefUtil.getSelectedUrlIndex(app) }
        // With two URLs this expects (first, 1), (second, 2) and then (first, 1) again: the stored
        // index counts from 1 and the third call wraps round.
        val expected = urls.mapIndexed { i, url -> url to i + 1 } + (urls[0] to 1)
        assertEquals(expected, picked)
    }

    @Test
    fun eyeIconShowsAndMasksThePin() {
        val login = loginScreen()
        val pin = login.findViewById<EditText>(R.id.pinEditText)
        val eye = login.findViewById<ImageView>(R.id.visibilityImageView)
        // The PIN starts masked; each tap on the eye switches between shown and masked and swaps
        // the icon to match.
        assertTrue(pin.transformationMethod is PasswordTransformationMethod)
        eye.performClick()
        assertTrue(pin.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.drawable).createdFromResId)
        eye.performClick()
        assertTrue(pin.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun signUpOpensTheOrderPage() {
        val login = loginScreen()
        login.findViewById<android.view.View>(R.id.singup).performClick()
        // Sign-up leaves the app: the next started intent is a VIEW intent for the order page.
        val intent = nextStarted(login)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://vendor.example/order/"), intent.data)
    }

    @Test
    fun urlPickerMarksTheUrlInUseAndSwitchesToTheTappedOne() {
        val urls = BuildConfig.API_URLS
        SharedPrefUtil.putSelectedUrl(app, urls.values.first())
        // Index 1 together with the first URL marks the first row as the one in use.
        SharedPrefUtil.putSelectedUrlIndex(app, 1)
        val login = loginScreen()
        val events = ArrayList<UrlSelectedEvent>()
        // Collects every UrlSelectedEvent sent while the dialog is in use; the subscription is
        // disposed before the assertions.
        val subscription = RxBusBuilder.create(UrlSelectedEvent::class.java).subscribe { events.add(it) }
        login.findViewById<android.view.View>(R.id.settingsImageView).performClick()
        idle()
        val dialog = (login as AppCompatActivity).supportFragmentManager.findFragmentByTag(UrlPickerDialog.TAG) as UrlPickerDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured and laid out by hand, since nothing draws it in this test, and that
        // creates its rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(urls.keys.toList(), rows.map { it.findViewById<android.widget.TextView>(R.id.urlNameTextView).text.toString() })
        val colours = rows.map { (it.background as ColorDrawable).color }
        // The row of the URL in use gets the divider colour and the other row white.
        assertEquals(listOf(R.color.divider, R.color.white).map { app.getColor(it) }, colours)

        // Tapping the second row should store its URL with index 2, toast
        // url_selection_successful, send one event with that URL and dismiss the dialog.
        rows[1].performClick()
        idle()
        subscription.dispose()
        assertEquals(app.getString(R.string.url_selection_successful), lastToast())
        assertEquals(urls.values.toList()[1], SharedPrefUtil.getSelectedUrl(app))
        assertEquals(2, SharedPrefUtil.getSelectedUrlIndex(app))
        assertEquals(listOf(UrlSelectedEvent(urls.values.toList()[1])), events)
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }
}
