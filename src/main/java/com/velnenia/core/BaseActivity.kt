/*
 * Base screen that implements BaseCommunicator with long toasts and a non-cancelable loader
 * dialog, plus a second, separate loader for downloads. Both dialogs are built lazily and shown or
 * dismissed inside runOnUiThread, so callers on any thread may toggle them. It also offers toolbar
 * setup, a cache-folder check, navigation to login, detection of VPN-style network interfaces, and
 * a logout confirmation that calls the overridable onLogOut hook.
 */
package com.velnenia.core

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velnenia.proxy.R
import com.velnenia.ui.login.LoginActivity
import com.velnenia.util.Constants.BASE_FOLDER_NAME
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

abstract class BaseActivity : AppCompatActivity(), BaseCommunicator {

    /**
     * Built on first use, so the content view must exist by then; attachToRoot false uses the
     * content root only for layout params. Only hideLoader can close it, since it is not
     * cancelable.
     */
    private val loaderDialog by lazy {
        val builder = MaterialAlertDialogBuilder(this, R.style.LoaderDialog).apply {
            setView(
                LayoutInflater.from(applicationContext).inflate(
                    R.layout.dialog_loader,
                    findViewById<ViewGroup>(android.R.id.content),
                    false
                )
            )
            setCancelable(false)
        }
        builder.create()
    }

    /**
     * Same style and layout as loaderDialog but its own instance, so download and general loading
     * states are toggled independently.
     */
    private val downloadingLoaderDialog by lazy {
        val builder = MaterialAlertDialogBuilder(this, R.style.LoaderDialog).apply {
            setView(
                LayoutInflater.from(applicationContext).inflate(
                    R.layout.dialog_loader,
                    findViewById<ViewGroup>(android.R.id.content),
                    false
                )
            )
            setCancelable(false)
        }
        builder.create()
    }

    val activity: AppCompatActivity
        get() = this


    val context: Context
        get() = this


    protected fun initToolBar(
        toolbar: Toolbar,
        title: String,
        isUpEnabled: Boolean = false
    ) {
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.title = title
            it.setDisplayHomeAsUpEnabled(isUpEnabled)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun showLoader() {
        runOnUiThread {
            // The isShowing check makes repeated calls harmless instead of re-showing an open
            // dialog.
            if (loaderDialog.isShowing.not()) {
                loaderDialog.show()
            }
        }
    }

    override fun hideLoader() {
        runOnUiThread {
            if (loaderDialog.isShowing) {
                loaderDialog.dismiss()
            }
        }
    }

    fun showDownloadingLoader() {
        runOnUiThread {
            if (downloadingLoaderDialog.isShowing.not()) {
                downloadingLoaderDialog.show()
            }
        }
    }

    fun hideDownloadingLoader() {
        runOnUiThread {
            if (downloadingLoaderDialog.isShowing) {
                downloadingLoaderDialog.dismiss()
            }
        }
    }


    /**
     * True only if cacheDir/BASE_FOLDER_NAME exists and is a directory; a missing path or a plain
     * file gives false.
     */
    protected fun isDirectoryExists(): Boolean {
        val privateDirectory: String =
            cacheDir.toString() + File.separator + BASE_FOLDER_NAME
        return File(privateDirectory)
            .isDirectory
    }

    protected fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(context))
        // Finishing removes this screen, so Back from login does not return here.
        finish()
    }

    /**
     * Network Connection
     */
    protected fun isConnectedWithVPN(): Boolean {
        var vpnInUse = false
        try {
            val niList = Collections.list(NetworkInterface.getNetworkInterfaces())
            var iface = ""
            for (ni in niList) {
                // A down interface leaves iface unchanged. Matching is by substring, so for
                // example "tun0" matches "tun".
                if (ni.isUp) iface = ni.name
                Log.d("VpnActivity", "IFACE NAME: $iface")
                if (iface.contains("tun") || iface.contains("socks-proxy") || iface.contains("pptp")) {
                    vpnInUse = true
                    break
                }
            }
        } catch (ex: SocketException) {
            // Enumeration failure yields false, since the loop breaks as soon as a match sets
            // true.
            ex.printStackTrace()
        }
        return vpnInUse
    }

    protected fun showLogoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(R.string.alert)
            setMessage(R.string.logout_message)
            setIcon(R.drawable.ic_warning)
            // Only "Yes" calls onLogOut; "No" just closes the dialog.
            setPositiveButton("Yes") { _, _ ->
                onLogOut()
            }
            setNegativeButton("No") { dialog, _ -> }
        }
        val dialog: AlertDialog = builder.create()
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Does nothing by default; subclasses override it to perform the logout.
     */
    open fun onLogOut(){}

}
