package com.velnenia

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import apiserver.ApiServer
import com.sun.net.httpserver.HttpServer
import com.velnenia.util.SharedPrefUtil
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the activity that the manifest names as launcher, the way the launcher does. */
fun launchApp(): Activity {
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
class StandIn : AutoCloseable {
    val data: File = Files.createTempDirectory("api-data").toFile().also {
        File("stubs/apiserver/data").copyRecursively(it)
    }
    val server: HttpServer = ApiServer.start(0, data)
    val url = "http://localhost:${server.address.port}/"

    /** A test answers this call itself, as a local test server would. */
    fun answer(path: String, json: String) {
        server.removeContext(path)
        server.createContext(path) { exchange ->
            val body = json.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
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
