/*
 * Hosts the proxy screen: it inflates the data-bound layout, places a ProxyFragment in the
 * container, and routes toolbar clicks to that fragment, to a URL picker dialog or to a logout
 * prompt. LiveData from ProxyViewModel drives toasts, the download loader and the return to login
 * after a successful logout. At startup, when no VPN session is active, it either checks profile
 * versions or downloads the OVPN files, depending on whether the directory exists. The fragment
 * calls back through ActivityCommunicator to show the expiry date and to start a logout, which
 * stops the VPN before the logout request.
 */
package com.velnenia.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders

import com.velnenia.core.BaseActivity
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.ActivityMainBinding
import com.velnenia.ui.home.callback.ActivityCommunicator
import com.velnenia.ui.urlpickerdialog.UrlPickerDialog

class ProxyActivity : BaseActivity(), ActivityCommunicator {

    private lateinit var binding: ActivityMainBinding
    private lateinit var viewModel: ProxyViewModel
    private var fragment: ProxyFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(
            activity, R.layout.activity_main
        )
        viewModel = ViewModelProviders.of(activity).get(ProxyViewModel::class.java)
        binding.viewModel = viewModel

        // The flag is set by newIntent and is false when the activity is started without it.
        val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
        fragment = ProxyFragment.newInstance(isFromLogin)

        // Using replace means only one ProxyFragment sits in the container, and the TAG lets it be
        // looked up later.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment!!, ProxyFragment.TAG)
            .commit()

        binding.logOutImageView.setOnClickListener {
           showLogoutAlert()
        }

        binding.refreshButton.setOnClickListener {
            fragment?.restoreInitialState()
        }

        binding.settingsImageView.setOnClickListener {
            val urlPickerDialog = UrlPickerDialog.getInstance()
            urlPickerDialog.isCancelable = true
            urlPickerDialog.show(supportFragmentManager, UrlPickerDialog.TAG)
        }

        viewModel.toastMessage.observe(activity) { message -> showToast(message) }

        viewModel.showDownloadingLoader.observe(activity) { isDownloading ->
            if (isDownloading) {
                showDownloadingLoader()
            } else {
                hideDownloadingLoader()
            }
        }

        viewModel.logoutSuccess.observe(activity) { isSuccess ->
            if (isSuccess) {
                navigateToLogin()
            }
        }

        // Outside a VPN session: check for updates if profiles exist, otherwise fetch them
        if (isDirectoryExists() && !isConnectedWithVPN()) {
            viewModel.checkVersionStatus(this,1)
        }

        if (!isDirectoryExists() && !isConnectedWithVPN()) {
            viewModel.getOVPNFiles(this,1)
        }
    }

    override fun setExpiryDate(expiryDate: String) {
        binding.expiryDateTextView.text = expiryDate
    }

    /**
     * The VPN is stopped first. Navigation to login only follows once logoutSuccess reports true.
     */
    override fun onLogOut() {
        fragment?.stopVpn()
        viewModel.logout(context,1)
    }

    companion object {
        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

        /**
         * JvmStatic lets Java callers invoke newIntent on the class without going through
         * Companion.
         */
        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean): Intent {
            val intent = Intent(context, ProxyActivity::class.java)
            intent.putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            return intent
        }
    }
}
