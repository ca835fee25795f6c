/*
 * Shows the splash screen, makes sure READ_PHONE_STATE is granted, then sends the user to the
 * proxy screen or, after a short delay, to login. onCreate binds the layout to a new
 * SplashViewModel, connects its toast and loader LiveData to the activity, and then checks the
 * permission. init runs straight away when the permission is already held, or later from
 * onRequestPermissionsResult once the user grants it. If the user denies it, an error toast is
 * shown and the activity closes.
 */
package com.velnenia.ui.splash

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.velnenia.core.BaseActivity
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.ActivitySplashBinding
import com.velnenia.ui.home.ProxyActivity

class SplashActivity : BaseActivity() {

    private lateinit var viewModel: SplashViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding =
            DataBindingUtil.setContentView<ActivitySplashBinding>(activity, R.layout.activity_splash)

        // Built with a plain constructor, so every onCreate, including after the activity is
        // recreated, gets a new instance.
        viewModel = SplashViewModel()
        binding.viewModel = viewModel

        // Observers are attached before the permission check, so toast and loader updates are seen
        // from the start.
        setUpObservers()

        checkPermission()
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer { message ->
            showToast(message)

        })
        viewModel.showLoader.observe(activity, Observer { showHide ->

            if (showHide) {
                showLoader()
            } else {
                hideLoader()
            }
        })
    }

    private fun checkPermission() {
        if (ActivityCompat.checkSelfPermission(
                this.context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer comes back asynchronously in onRequestPermissionsResult under request
            // code 234, so init is not called on this path.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                PERMISSION_READ_PHONE_STATE
            )
        } else {
            init()
        }
    }

    private fun init() {
        if (viewModel.isLoggedIn(context)) {
            // finish removes the splash screen, so pressing Back from the proxy screen does not
            // return here.
            startActivity(ProxyActivity.newIntent(context, false))
            finish()
        } else {
            // Not logged in: navigateToLogin runs on the main thread 500 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                navigateToLogin()
            }, 500 /*delay in milliseconds*/)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored here.
        if (requestCode == PERMISSION_READ_PHONE_STATE) {
            // An interrupted request gives an empty grantResults, which counts as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                this.init()
            } else {
                Toast.makeText(this@SplashActivity, getString(R.string.error_permission), Toast.LENGTH_LONG).show()
                // Without the permission the app does not go on past the splash screen.
                finish()
            }
        }
    }

    companion object {
        /**
         * Request code that lets onRequestPermissionsResult recognise this activity's own request.
         */
        const val PERMISSION_READ_PHONE_STATE = 234
    }
}
