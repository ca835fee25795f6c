package com.velnenia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import apiserver.ApiServer
import com.sun.net.httpserver.HttpServer
import com.velnenia.ui.home.ProxyActivity
import com.velnenia.util.SharedPrefUtil
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the activity that the manifest names as launcher, the way the launcher does. */
fun launchApp(): Activity {
    // Robolectric's default networks have no type name, which the app reads: a named Wi-Fi network.
    val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
        0, true, NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return start(intent)
}

/** Starts the activity that an intent (one that the app started) names. */
fun start(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until the condition holds: network answers arrive on other threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle()
    }
    assertTrue("condition not met in time", condition())
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** The API stand-in of stubs/ on a free port, with a copy of its sample data. */
class StandIn(port: Int = 0) : AutoCloseable {
    val data: File = Files.createTempDirectory("api-data").toFile().also {
        File("stubs/apiserver/data").copyRecursively(it)
    }
    val server: HttpServer = ApiServer.start(port, data)
    val url = "http://localhost:${server.address.port}/"

    /** Bodies of the calls that the test answered itself. */
    val requests = java.util.Collections.synchronizedList(ArrayList<String>())

    /** A test answers this call itself, as a local test server would. */
    fun answer(path: String, json: String, status: Int = 200, delayMs: Long = 0) {
        server.removeContext(path)
        server.createContext(path) { exchange ->
            requests.add(exchange.requestBody.readBytes().decodeToString())
            Thread.sleep(delayMs)
            val body = json.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    override fun close() = server.stop(0)
}

/** The state that a successful sign-in leaves, stored the way the app stores it. */
fun signIn(url: String, expiryDate: String? = "2099-12-31") {
    SharedPrefUtil.putLoggedInStatus(app, true)
    SharedPrefUtil.putPin(app, "1234")
    SharedPrefUtil.putExpiryDate(app, expiryDate)
    SharedPrefUtil.putSelectedUrl(app, url)
    SharedPrefUtil.putSelectedUrlIndex(app, 1)
}

/** The home screen, reached from the launcher with the signed-in state stored. */
fun homeScreen(): ProxyActivity {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    return start(nextStarted(launchApp())!!) as ProxyActivity
}

/** Profiles already downloaded at the version that the stand-in lists, so none is fetched. */
fun storedProfiles(api: StandIn): File {
    val folder = File(app.cacheDir, "profile").apply { mkdirs() }
    api.data.listFiles { f -> f.name.endsWith(".ovpn") }!!.forEach { it.copyTo(File(folder, it.name)) }
    SharedPrefUtil.putVersion(app, File(api.data, "version").readText().trim().toInt())
    return folder
}
