/*
 * Robolectric tests of the profile files on the home screen. They cover downloading the list and
 * each file into cacheDir/profile, replacing them when the listed version changes, and failing as
 * a batch. They also cover turning the stored list into servers and keeping writes inside the
 * folder. Each test signs in against a new StandIn, whose replies are set per path with answer and
 * whose data folder holds the served files.
 */
package com.velnenia

import com.velnenia.proxy.R
import com.velnenia.ui.home.serverselection.ServerViewModel
import com.velnenia.util.FileUtil
import com.velnenia.util.SharedPrefUtil
import com.velnenia.webservice.response.OVPNFileResponse
import com.velnenia.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody.Companion.toResponseBody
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
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private lateinit var api: StandIn
    private val folder get() = File(app.cacheDir, "profile")

    @Before
    fun setUp() {
        api = StandIn()
        signIn(api.url)
    }

    @After
    fun tearDown() = api.close()

    @Test
    fun homeWithoutProfilesDownloadsThemAll() {
        // The 1500 ms delay keeps the loading dialog up long enough for the wait below to catch it
        // showing.
        api.answer("/files", """{"version":4,"files":[{"fileName":"Japan","profileName":"Japan.ovpn",
            "downloadUrl":"${api.url}download/Japan.ovpn","credentials":"dTpw"}]}""", delayMs = 1500)
        homeScreen()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val loader = ShadowDialog.getLatestDialog()
        waitUntil { !loader.isShowing }
        assertEquals(listOf("Japan.ovpn"), SharedPrefUtil.getOVPNFilesResponse(app)!!.files!!.map { it.profileName })
        assertEquals(4, SharedPrefUtil.getVersion(app))
        // The saved profile must read the same as the served file.
        assertEquals(File(api.data, "Japan.ovpn").readText(), File(folder, "Japan.ovpn").readText())
    }

    @Test
    fun changedVersionReplacesTheProfiles() {
        storedProfiles(api)
        File(folder, "old.ovpn").writeText("old")
        // Writing version 2 into the served data makes the listed version differ from the stored
        // one. The whole folder is then replaced: old.ovpn goes and the new Germany file arrives.
        File(api.data, "version").writeText("2")
        File(api.data, "Germany.ovpn").writeText("client\nremote de2.vpn.example 1194\n")
        homeScreen()
        waitUntil { SharedPrefUtil.getOVPNFilesResponse(app) != null }
        assertEquals(2, SharedPrefUtil.getVersion(app))
        assertEquals("client\nremote de2.vpn.example 1194\n", File(folder, "Germany.ovpn").readText())
        assertFalse(File(folder, "old.ovpn").exists())
    }

    @Test
    fun sameVersionDownloadsNothing() {
        storedProfiles(api)
        File(folder, "kept.ovpn").writeText("kept")
        File(api.data, "Germany.ovpn").writeText("changed")
        // The reply lists version 1, the same as the stored list, so no file is fetched even
        // though the served copy changed.
        api.answer("/files", """{"version":1,"files":[{"fileName":"Germany","profileName":"Germany.ovpn",
            "downloadUrl":"${api.url}download/Germany.ovpn","credentials":"dTpw"}]}""")
        homeScreen()
        waitUntil { api.requests.isNotEmpty() }
        Thread.sleep(300)
        idle()
        assertTrue(File(folder, "kept.ovpn").exists())
        // The profile still matches the repository copy, not the changed one now served.
        assertEquals(File("stubs/apiserver/data/Germany.ovpn").readText(), File(folder, "Germany.ovpn").readText())
    }

    @Test
    fun oneFailedDownloadFailsTheWholeBatch() {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the download for B is refused.
        val deadPort = ServerSocket(0).use { it.localPort }
        api.answer("/files", """{"version":3,"files":[
            {"fileName":"A","profileName":"A.ovpn","downloadUrl":"${api.url}download/Germany.ovpn","credentials":"dTpw"},
            {"fileName":"B","profileName":"B.ovpn","downloadUrl":"http://localhost:$deadPort/B.ovpn","credentials":"dTpw"}]}""")
        homeScreen()
        waitUntil { lastToast() == app.getString(R.string.error_file_downloading) }
        // A's download succeeded, yet the list is not stored once B fails.
        assertNull(SharedPrefUtil.getOVPNFilesResponse(app))
        // The listed version is not kept as current, so the next check downloads again.
        assertEquals(-1, SharedPrefUtil.getVersion(app))
    }

    @Test
    fun newVersionWhoseDownloadIsRefusedIsNotKeptAsCurrent() {
        storedProfiles(api)
        // The listed file is not among the served ones, so its download is refused.
        api.answer("/files", """{"version":2,"files":[{"fileName":"A","profileName":"A.ovpn",
            "downloadUrl":"${api.url}download/Missing.ovpn","credentials":"dTpw"}]}""")
        homeScreen()
        waitUntil { lastToast() == app.getString(R.string.error_file_downloading) }
        // The version saved by storedProfiles is replaced by -1 as well.
        assertEquals(-1, SharedPrefUtil.getVersion(app))
    }

    @Test
    fun refusedFileListEndsWithAnErrorOnceEveryUrlFailed() {
        // The list is refused under each base URL in turn, so the error toast should come only
        // after the last one, and the loading dialog must be gone by then.
        api.answer("/files", "{}", 500)
        homeScreen()
        waitUntil { lastToast() == app.getString(R.string.error_file_downloading) }
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun writesOnlyInsideTheProfileFolder() {
        val inside = OVPNFileResponse("A", null, "A.ovpn", null, null)
        assertTrue(FileUtil.writeResponseBodyToDisk("profile A".toResponseBody(), inside, app))
        assertEquals("profile A", File(folder, "A.ovpn").readText())
        // Example: "../B.ovpn" would resolve to cacheDir/B.ovpn, outside the folder, so the write
        // is refused and no file appears there.
        val outside = OVPNFileResponse("B", null, "../B.ovpn", null, null)
        assertFalse(FileUtil.writeResponseBodyToDisk("profile B".toResponseBody(), outside, app))
        assertFalse(File(app.cacheDir, "B.ovpn").exists())
    }

    @Test
    fun serverListDecodesCredentialsAndSkipsEntriesWithout() {
        // Japan has no credentials and is dropped, which is why single() finds exactly one server.
        SharedPrefUtil.putFilesResponse(app, OVPNFilesResponse(1, listOf(
            OVPNFileResponse("Germany", "flag-de", "Germany.ovpn", null, "ZGUtdXNlcjpkZS1wYXNz"),
            OVPNFileResponse("Japan", "flag-jp", "Japan.ovpn", null, null))))
        val server = ServerViewModel().getServerList(app).single()
        // The Base64 credentials split at the colon into the user name and password asserted here,
        // and ovpn is the file's path inside the profile folder.
        assertEquals(listOf("Germany", "flag-de", File(folder, "Germany.ovpn").path, "de-user", "de-pass"),
            listOf(server.country, server.flagUrl, server.ovpn, server.userName, server.password))
    }
}
