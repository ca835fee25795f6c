/*
 * Robolectric tests of the home screen's VPN flow against a StandIn API, starting signed in and,
 * in most tests, with the profiles downloaded. The tests tap the connect button, the refresh
 * button and the status card, and deliver activity results and the engine's local broadcasts by
 * hand. They check VpnEngine.isRunning, the texts, tints and backgrounds of the home views, and
 * the state stored through SharedPrefUtil. VpnEngine is called statically, so tearDown stops it
 * after each test. Servers come from ServerViewModel.getServerList, so a test uses the same Server
 * values that the screens show.
 */
package com.velnenia

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.michaelflisar.rxbus2.RxBus
import com.velnenia.core.widget.AnimatedProgressBar
import com.velnenia.events.VersionChangedEvent
import com.velnenia.proxy.R
import com.velnenia.ui.home.ProxyActivity
import com.velnenia.ui.home.serverselection.ServerActivity
import com.velnenia.ui.home.serverselection.ServerViewModel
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vpnengine.VpnEngine
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var api: StandIn
    /**
     * Set by homeWithProfiles and read by view.
     */
    private lateinit var home: ProxyActivity

    @Before
    fun setUp() {
        api = StandIn()
        signIn(api.url)
        // The user granted the VPN permission before; a test that wants the prompt sets one.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // VpnEngine is called statically, so its running state outlives the activity; stopping it
        // here keeps the next test from starting with a connection.
        VpnEngine.stop(app)
        api.close()
    }

    /** Home, with the profiles that it downloaded. */
    private fun homeWithProfiles() {
        home = homeScreen()
        // The profile list answer is stored only once the download finishes on another thread, so
        // the test waits for it.
        waitUntil { SharedPrefUtil.getOVPNFilesResponse(app) != null }
    }

    /**
     * The !! makes a missing view fail the test at once.
     */
    private fun <T : View> view(id: Int): T = home.findViewById(id)!!

    /** Home with profiles, a saved server, and a tap on connect; the permission is already held. */
    private fun connectToTheSavedServer() {
        homeWithProfiles()
        // Saving the first server lets the tap connect without opening the list; with the prepare
        // result null from setUp, prepareVpn goes straight to onActivityResult with RESULT_OK.
        SharedPrefUtil.putLastSelectedServer(app, ServerViewModel().getServerList(app)[0])
        view<View>(R.id.connectImageButton).performClick()
    }

    private fun rows(list: Activity): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Measured and laid out by hand, since nothing draws the list in these tests, which
        // creates its rows.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 1000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    @Test
    fun serverPickedFromTheListConnectsAndThePinRecheckRefuses() {
        homeWithProfiles()
        // No server is saved yet, so the tap opens the server list for a result.
        view<View>(R.id.connectImageButton).performClick()
        val request = nextStarted(home)!!
        val list = start(request)
        val rows = rows(list)
        assertEquals(listOf("Germany", "Japan"), rows.map { it.findViewById<TextView>(R.id.serverNameTextView)!!.text.toString() })
        rows[1].performClick()
        // Tapping a row finishes the list with the chosen server as its result, which
        // receiveResult then hands to the home screen.
        assertTrue(list.isFinishing)
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(list).resultIntent)
        assertEquals("Japan", view<TextView>(R.id.selectedServerNameTextView).text.toString())
        assertEquals("Japan", SharedPrefUtil.getLastSelectedServer(app)!!.country)
        // The delivered result saves Japan, shows its name and starts the engine straight away.
        assertTrue(VpnEngine.isRunning())
        val shown = ArrayList<String>()
        // Records every text that the state view shows from here on, so the first state after
        // connecting can be checked.
        view<TextView>(R.id.connectionStateTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown.add(s.toString()) }
        })

        // PREPARING checks the PIN again, and the stand-in refuses it: the check stays in force.
        waitUntil { home.isFinishing }
        // The refusal stops the engine, starts the login screen, clears the logged-in flag and
        // deletes the cached profile folder.
        assertEquals("PREPARING", shown.first())
        assertFalse(VpnEngine.isRunning())
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertFalse(SharedPrefUtil.getLoggedInStatus(app))
        assertFalse(File(app.cacheDir, "profile").exists())
    }

    /** A state as the engine reports it, by the "connectionState" local broadcast. */
    private fun engineReports(state: String, bytes: String = "--") {
        // BaseFragment's receiver reads these extras and passes the state name to
        // ConnectionState.valueOf; the byte extras get " in" or " out" here, so "12 kB" shows as
        // "12 kB in".
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(VpnEngine.ACTION_CONNECTION_STATE)
            .putExtra(VpnEngine.EXTRA_STATE, state).putExtra(VpnEngine.EXTRA_DURATION, "1s")
            .putExtra(VpnEngine.EXTRA_BYTE_IN, "$bytes in").putExtra(VpnEngine.EXTRA_BYTE_OUT, "$bytes out"))
        // LocalBroadcastManager delivers on the main looper, so idle runs the receiver before the
        // assertions.
        idle()
    }

    @Test
    fun connectionStatesDriveTheHomeScreen() {
        homeWithProfiles()
        val state = view<TextView>(R.id.connectionStateTextView)
        val button = view<ImageButton>(R.id.connectImageButton)
        val progress = view<AnimatedProgressBar>(R.id.currentPercentage)
        // The colour filter that the connect button should carry for a given colour, compared by
        // value with assertEquals.
        fun tint(colour: Int) = PorterDuffColorFilter(app.getColor(colour), PorterDuff.Mode.SRC_IN)
        fun background() = shadowOf(view<View>(R.id.topLayout).background).createdFromResId

        // Both connecting states keep the grey tint and the disconnected background.
        for (connecting in listOf("TCP_CONNECT", "AUTH")) {
            engineReports(connecting)
            assertEquals(connecting, state.text.toString())
            assertEquals(tint(R.color.grey), button.colorFilter)
            assertEquals(R.drawable.disconnected_bg, background())
        }
        engineReports("CONNECTED", "12 kB")
        assertEquals("CONNECTED", state.text.toString())
        assertEquals("12 kB in", view<TextView>(R.id.downloadSpeedTextView).text.toString())
        assertEquals("12 kB out", view<TextView>(R.id.uploadSpeedTextView).text.toString())
        assertEquals(tint(R.color.green), button.colorFilter)
        assertEquals(R.drawable.connected_bg, background())
        // CONNECTED fills the progress bar to its max and marks the view model as connected.
        assertEquals(progress.max, progress.progress)
        assertTrue(home.viewModels().isConnected)

        engineReports("DISCONNECTED")
        assertEquals("DISCONNECTED", state.text.toString())
        assertEquals(tint(R.color.switchIcon), button.colorFilter)
        assertEquals(R.drawable.disconnected_bg, background())
        // DISCONNECTED resets the bar to 0 and clears isConnected.
        assertEquals(0, progress.progress)
        assertFalse(home.viewModels().isConnected)
    }

    @Test
    fun aTapWhileConnectedDisconnects() {
        connectToTheSavedServer()
        assertTrue(VpnEngine.isRunning())
        // Tapped again before the main looper runs the engine's first state.
        view<View>(R.id.connectImageButton).performClick()
        // The second tap stops the engine at once, shows the disconnected string and resets the
        // bar before any broadcast arrives.
        assertFalse(VpnEngine.isRunning())
        assertEquals(app.getString(R.string.disconnected), view<TextView>(R.id.connectionStateTextView).text.toString())
        assertEquals(0, view<AnimatedProgressBar>(R.id.currentPercentage).progress)
        // Running the looper then delivers the engine's queued state broadcasts, and the last of
        // them leaves DISCONNECTED shown.
        idle()
        assertEquals("DISCONNECTED", view<TextView>(R.id.connectionStateTextView).text.toString())
    }

    /**
     * ViewModelProviders.of on the same activity returns the ProxyViewModel instance that it
     * already holds, so the test reads the screen's own state.
     */
    private fun ProxyActivity.viewModels() = androidx.lifecycle.ViewModelProviders.of(this)[com.velnenia.ui.home.ProxyViewModel::class.java]

    @Test
    fun savedServerConnectsThroughThePermissionPromptAndARefusalIsToasted() {
        homeWithProfiles()
        SharedPrefUtil.putLastSelectedServer(app, ServerViewModel().getServerList(app)[0])
        val prompt = Intent("vpn.permission.prompt")
        // A non-null prepare result makes prepareVpn start the prompt for a result instead of
        // going straight on.
        ShadowVpnService.setPrepareResult(prompt)
        view<View>(R.id.connectImageButton).performClick()
        assertEquals(prompt, nextStarted(home))
        // Cancelling the prompt toasts the refusal and leaves the engine stopped.
        shadowOf(home).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        assertEquals("Permission Deny !!", lastToast())
        assertFalse(VpnEngine.isRunning())

        // The prompt is still set, so the second tap starts it again; accepting it starts the
        // engine with the saved first server.
        view<View>(R.id.connectImageButton).performClick()
        shadowOf(home).receiveResult(nextStarted(home)!!, Activity.RESULT_OK, null)
        assertTrue(VpnEngine.isRunning())
        assertEquals("Germany", view<TextView>(R.id.selectedServerNameTextView).text.toString())
    }

    @Test
    fun engineRefusesAnEmptyProfile() {
        homeWithProfiles()
        val server = ServerViewModel().getServerList(app)[0]
        // An empty profile file makes VpnEngine refuse to start; startVpn catches the exception
        // and toasts its message.
        File(server.ovpn!!).writeText("")
        SharedPrefUtil.putLastSelectedServer(app, server)
        view<View>(R.id.connectImageButton).performClick()
        assertFalse(VpnEngine.isRunning())
        assertEquals("The VPN profile is empty", lastToast())
    }

    @Test
    fun serverListMarksTheConnectedServer() {
        homeWithProfiles()
        val servers = ServerViewModel().getServerList(app)
        // The second server is saved, so the list marks only that one as connected.
        SharedPrefUtil.putLastSelectedServer(app, servers[1])
        val list = start(ServerActivity.newIntent(app, true)) as ServerActivity
        rows(list)
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter as com.velnenia.ui.home.adapter.ServerAdapter
        assertEquals(listOf(false, true), adapter.items.map { it.isConnected })
        // Rows replaced while shown are drawn anew by the next layout pass.
        adapter.clear()
        // Replacing the adapter's items shows the new row after the next layout.
        adapter.addItems(arrayListOf(com.velnenia.proxy.model.Server("Chile", null, null, null, null)))
        assertEquals(listOf("Chile"), rows(list).map { it.findViewById<TextView>(R.id.serverNameTextView).text.toString() })
    }

    @Test
    fun refreshStopsTheVpnClearsTheServerAndDownloadsAgain() {
        connectToTheSavedServer()
        assertTrue(VpnEngine.isRunning())
        File(api.data, "Japan.ovpn").writeText("client\nremote jp2.vpn.example 1194\n")
        view<View>(R.id.refreshButton).performClick()
        // Refresh stops the engine and forgets the saved server and its shown name before it
        // downloads again.
        assertFalse(VpnEngine.isRunning())
        assertNull(SharedPrefUtil.getLastSelectedServer(app))
        assertEquals("", view<TextView>(R.id.selectedServerNameTextView).text.toString())
        // Waits until the fresh download has replaced the cached Japan profile.
        waitUntil { File(app.cacheDir, "profile/Japan.ovpn").readText().contains("jp2") }
    }

    @Test
    fun statusCardStopsTheVpnListensForVersionChangesAndOpensTheList() {
        connectToTheSavedServer()
        view<View>(R.id.connectionStatusCardView).performClick()
        // A tap on the status card stops the engine and opens the server list.
        assertFalse(VpnEngine.isRunning())
        assertEquals(ServerActivity::class.java.name, nextStarted(home)!!.component!!.className)
        // A version change sent on RxBus while the list is open clears the saved server and the
        // shown name.
        RxBus.get().send(VersionChangedEvent(true))
        assertNull(SharedPrefUtil.getLastSelectedServer(app))
        assertEquals("", view<TextView>(R.id.selectedServerNameTextView).text.toString())
    }
}
