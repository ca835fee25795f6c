/*
 * Drives the proxy home screen by binding a ProxyViewModel shared with the host activity and
 * reacting to its LiveData for expiry, toasts, loader and server changes. Server choices come from
 * the saved server, from ServerActivity through onActivityResult as a JSON extra, or from the view
 * model, and each one goes through newServer, which updates the flag and country, restarts the
 * connection and saves the choice. Connection progress reaches setStateString and
 * updateConnectionStatus, which recolor the button and background and move the progress view. The
 * VPN state and actions (vpnStart, stopVpn, prepareVpn, startVpn, setServer) belong to
 * BaseFragment, so this class only decides when to call them.
 */
package com.velnenia.ui.home

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.velnenia.core.ConnectionState
import com.velnenia.core.widget.BaseFragment
import com.velnenia.events.VersionChangedEvent
import com.velnenia.proxy.CheckInternetConnection
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.FragmentMainBinding
import com.velnenia.proxy.model.Server
import com.velnenia.ui.home.callback.ActivityCommunicator
import com.velnenia.ui.home.serverselection.ServerActivity
import com.velnenia.ui.login.LoginActivity
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager

class ProxyFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so any use before the view exists throws an uninitialized-property
     * error.
     */
    lateinit var binding: FragmentMainBinding
    /**
     * Obtained with requireActivity() as owner, so every fragment of the same activity that asks
     * for ProxyViewModel gets this same instance.
     */
    lateinit var viewModel: ProxyViewModel


    /**
     * Stays null when the host activity does not implement ActivityCommunicator, and every call
     * through it is then skipped by the safe call.
     */
    private var activityCommunicator: ActivityCommunicator? = null

    companion object {
        /**
         * Matched in onActivityResult, where any other request code with RESULT_OK starts the VPN
         * instead.
         */
        const val REQUEST_CODE_SERVER_SELECTION = 266
        /**
         * The key under which getResultIntent writes the server JSON and onActivityResult reads it
         * back, so both must keep using this constant.
         */
        const val EXTRA_SELECTED_SERVER = "selected_server_string"
        var TAG: String = ProxyFragment::class.java.simpleName
        @JvmStatic
        fun newInstance(isFromLogin: Boolean): ProxyFragment {
            val fragment = ProxyFragment()
            val args = Bundle()
            args.putBoolean("is_from_login", isFromLogin)
            fragment.arguments = args
            return fragment
        }


        @JvmStatic
        fun getResultIntent(selectedServer: Server): Intent {

            val resultIntent = Intent()
            resultIntent.putExtra(
                EXTRA_SELECTED_SERVER,
                Gson().toJson(selectedServer)
            )

            return resultIntent

        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The activity-scoped view model is given to the layout binding as well as to the field,
        // so layout expressions and this code act on the same state.
        binding = FragmentMainBinding.inflate(inflater).apply {

            val mViewModel =
                ViewModelProviders.of(requireActivity())[ProxyViewModel::class.java]
            this@ProxyFragment.viewModel = mViewModel
            setViewModel(mViewModel)
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObserver()
        // A saved expiry date goes straight to the host, and only when none is saved is a fresh
        // check started, whose answer arrives through the expiryDate observer.
        val savedExpiryDate = viewModel.getSavedExpiryDate(requireContext())
        if (savedExpiryDate == null)
            viewModel.checkPinExpiry(requireContext(), null, 1)
        else {
            activityCommunicator?.setExpiryDate(savedExpiryDate)
        }
        // Placeholder values fill the speed fields until real traffic numbers arrive.
        updateConnectionStatus("--", "--", "--")
        initialization()
        isServiceRunning()
        // Restores the last server's country and flag without connecting, and the placeholder icon
        // shows while the flag loads or if no image is available.
        viewModel.getSavedServer(requireContext())?.let {
            binding.selectedServerNameTextView.text = it.country
            Glide.with(requireContext()).load(it.flagUrl)
                .centerCrop()
                .placeholder(R.drawable.ic_web).into(binding.flagImage)
        }
        binding.connectImageButton.setOnClickListener {
            // When vpnStart is true the tap disconnects and hides the progress, otherwise it
            // connects to the saved server or, if none is saved, opens server selection.
            if (vpnStart) {
                stopVpn()
                binding.connectionStateTextView.text = getString(R.string.disconnected)
                binding.currentPercentage.reset()
                binding.currentPercentage.visibility = View.GONE
            } else {
                viewModel.getSavedServer(requireContext())?.let {
                    newServer(it)

                } ?: run {
                    initiateServerSelection()
                }
            }
        }

        binding.gotoSupportTextView.setOnClickListener {
            launchUrl("https://vendor.example/support/")
        }

    }

    /**
     * Every observer uses viewLifecycleOwner, so it is removed when the view is destroyed and a
     * recreated view does not stack duplicates.
     */
    private fun setUpObserver() {
        viewModel.run {
            expiryDate.observe(viewLifecycleOwner, {
                activityCommunicator?.setExpiryDate(it)

            })
            toastMessage.observe(viewLifecycleOwner, {
                communicator?.showToast(it)

            })
            isExpired.observe(viewLifecycleOwner, {
                // An expired state opens LoginActivity, finishes the host activity and then stops
                // the VPN, and nothing happens if the fragment has no context.
                if (it) context?.let { context ->
                    context.startActivity(LoginActivity.newIntent(context))
                    activity?.finish()
                    stopVpn()
                }
            })
            selectedServer.observe(viewLifecycleOwner, {
                newServer(it)
            })

            showLoader.observe(viewLifecycleOwner, {
                if (it) {
                    communicator?.showLoader()

                } else {
                    communicator?.hideLoader()

                }

            })
        }
    }

    private fun initialization() {
        setConnection(CheckInternetConnection())
        // The receiver listens only for local broadcasts with the action "connectionState" sent
        // inside this app.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(
                broadcastReceiver,
                IntentFilter("connectionState")
            )
        // Tapping the status card disconnects first, registers the version-change listener and
        // then opens server selection.
        binding.connectionStatusCardView.setOnClickListener {
            stopVpn()
            subscribeForEvent()
            initiateServerSelection()
        }


    }

    private fun subscribeForEvent() {

        // The subscription is tied to this fragment in RxDisposableManager, so onResume can drop
        // it in one call.
        RxDisposableManager.addDisposable(
            this,
            RxBusBuilder.create(VersionChangedEvent::class.java)
                .subscribe { result ->
                    setServer(null)
                    viewModel.saveLastSelectedServerToSharedPref(requireContext(), null)
                    Glide.with(binding.flagImage.context)
                        .load(server?.flagUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_web).into(binding.flagImage)
                    binding.selectedServerNameTextView.text = ""
                }
        )
    }

    override fun onResume() {
        super.onResume()
        // Drops the subscription made in subscribeForEvent. Opening ServerActivity pauses this
        // fragment and returning resumes it, so the version-change listener only lives while the
        // selection screen is in front.
        RxDisposableManager.unsubscribe(this@ProxyFragment)

    }

    //execute code for server selection
    private fun initiateServerSelection() {

        // vpnStart is passed so ServerActivity knows whether a connection is active, and the
        // result comes back in onActivityResult under REQUEST_CODE_SERVER_SELECTION.
        startActivityForResult(
            ServerActivity.newIntent(
                requireContext(),
                vpnStart
            ), REQUEST_CODE_SERVER_SELECTION
        )

    }

    override fun setStateString(state: String, connectionState: ConnectionState) {
        // Each connecting phase moves the progress to a fixed value over a duration, for example
        // PREPARING to 20 over 2000 ms, TCP_CONNECT to 70 over 5000 ms and AUTH to 95 over 2500
        // ms. RECONNECTING only changes the text and colors, and any state not listed returns
        // without touching the UI.
        when (connectionState) {
            ConnectionState.PREPARING -> {
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                binding.connectionStateTextView.text = state
                binding.currentPercentage.setProgress(20, 2000L)
                // Each new connection attempt also re-checks the PIN expiry, so an expired account
                // is caught through the isExpired observer.
                viewModel.checkPinExpiry(requireContext(), null, 1)


            }
            ConnectionState.TCP_CONNECT -> {
                Log.d(
                    "STATE_VPN",
                    "connecting state"
                )
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                binding.currentPercentage.setProgress(70, 5000L)
                binding.connectionStateTextView.text = state

            }
            ConnectionState.AUTH -> {
                Log.d(
                    "STATE_VPN",
                    "connecting state"
                )
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                binding.currentPercentage.setProgress(95, 2500L)
                binding.connectionStateTextView.text = state
            }
            ConnectionState.RECONNECTING -> {
                binding.connectionStateTextView.text = state
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey
                    ),
                    PorterDuff.Mode.SRC_IN
                )
            }
            ConnectionState.CONNECTED -> {

                Log.d(
                    "STATE_VPN",
                    "connected state"
                )
                // Records the connected flag on the shared view model, so other screens using it
                // can read the state.
                viewModel.isConnected = true
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                binding.connectionStateTextView.text = state
                // Passes Int.MAX_VALUE with zero duration on connect, instead of a percentage.
                binding.currentPercentage.setProgress(Int.MAX_VALUE, 0L)
                binding.topLayout.setBackgroundResource(R.drawable.connected_bg)

            }
            ConnectionState.DISCONNECTED -> {
                Log.d(
                    "STATE_VPN",
                    "dis-connected state"
                )
                viewModel.isConnected = false
                // Unlike the connect button, which uses GONE, this keeps the progress view's space
                // in the layout.
                binding.currentPercentage.reset()
                binding.currentPercentage.visibility = View.INVISIBLE
                binding.connectionStateTextView.text = state
                binding.connectImageButton.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.switchIcon
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
            }
            else -> return
        }

    }

    /**
     * The order matters: the new server is set before any stop or prepare call, so the next
     * connection uses it, and a running connection is stopped before preparing a new one.
     */
    private fun newServer(it: Server) {
        //change servers while connect
        setServer(it)
        Glide.with(binding.flagImage.context)
            .load(it.flagUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_web).into(binding.flagImage)

        initAnimation()

        binding.selectedServerNameTextView.text = it.country

        if (vpnStart) stopVpn()
        binding.currentPercentage.visibility = View.VISIBLE
        prepareVpn()
        // Both saves are skipped if the fragment is detached when this runs.
        context?.run {
            viewModel.saveConnectedServer(it, this)
            viewModel.saveLastSelectedServerToSharedPref(this, it)

        }

    }

    private fun initAnimation() {
        binding.currentPercentage.reset()
        binding.currentPercentage.visibility = View.VISIBLE

    }

    /**
     * Only traffic figures are shown, and the duration argument is ignored.
     */
    override fun updateConnectionStatus(duration: String, byteIn: String, byteOut: String) {
        binding.downloadSpeedTextView.text = byteIn
        binding.uploadSpeedTextView.text = byteOut
    }

    /**
     * Returns to no selected server and downloads the OVPN files again.
     */
    fun restoreInitialState() {
        // Disconnects and clears the server, then asks the view model for the OVPN files with the
        // argument 1 before wiping the saved selection and the label.
        stopVpn()
        setServer(null)
        viewModel.getOVPNFiles(requireContext(), 1)
        viewModel.saveLastSelectedServerToSharedPref(requireContext(), null)
        Glide.with(binding.flagImage.context)
            .load(server?.flagUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_web).into(binding.flagImage)
        binding.selectedServerNameTextView.text = ""
    }

    private fun launchUrl(url: String) {
        // Opens the page in a Custom Tab colored with the app accent, with title and share item
        // shown.
        val builder = CustomTabsIntent.Builder()
        with(builder) {
            setToolbarColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorAccent
                )
            )
            addDefaultShareMenuItem()
            setShowTitle(true)
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(requireContext(), Uri.parse(url))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ActivityCommunicator)
            activityCommunicator = context
    }

    /**
     * Any request code other than the server selection one is handled as a permission result,
     * where RESULT_OK starts the VPN and anything else shows a denial toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ///check which request we're responding to
        if (requestCode == REQUEST_CODE_SERVER_SELECTION) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The user server selected
                val selectedServer = Gson().fromJson(
                    data?.getStringExtra(
                        EXTRA_SELECTED_SERVER
                    ), Server::class.java
                )
                binding.currentPercentage.reset()
                newServer(selectedServer)

            }
        } else {
            if (resultCode == RESULT_OK) {
                startVpn()
            } else {
                showToast("Permission Deny !!")
            }

        }
    }
}
