/*
 * Shows the servers for the user to pick from and returns the chosen one to the caller as an
 * activity result before finishing. onCreate reads from the launch intent whether a VPN is
 * running, wires the view-model observers and fills the list. Last, when a VPN is running, it
 * flips the connected flag on the saved server's row. That step needs the adapter already filled,
 * so it must come after initializeRecyclerView. Each refreshData change reloads the list and posts
 * a VersionChangedEvent on the event bus.
 */
package com.velnenia.ui.home.serverselection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.velnenia.core.OnItemClickListener
import com.velnenia.events.VersionChangedEvent
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.ActivityServerBinding
import com.velnenia.ui.home.ProxyFragment
import com.velnenia.ui.home.adapter.ServerAdapter
import com.velnenia.core.BaseActivity
import com.michaelflisar.rxbus2.RxBus

class ServerActivity : BaseActivity() {

    private lateinit var binding: ActivityServerBinding
    private lateinit var viewModel: ServerViewModel
    private var serverAdapter: ServerAdapter? = null
    /**
     * Copied from the intent extra in onCreate. It is false when the caller did not set the extra.
     */
    private var vpnStart = false

    companion object {
        private const val EXTRA_IS_VPN_STARTED = "is_vpn_started"

        @JvmStatic
        fun newIntent(context: Context, isVpnStarted: Boolean): Intent {
            val intent = Intent(context, ServerActivity::class.java)
            intent.putExtra(EXTRA_IS_VPN_STARTED, isVpnStarted)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vpnStart = intent.getBooleanExtra(EXTRA_IS_VPN_STARTED, false)
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_server)
        // The provider keeps the same ServerViewModel across configuration changes, so
        // prevConnectedPosition outlives a rotation.
        viewModel = ViewModelProviders.of(this).get(ServerViewModel::class.java)
        initToolBar(binding.toolbar, getString(R.string.server_selection), true)
        setUpObserver()
        initializeRecyclerView()
        checkForPreviousConnection()
    }

    private fun setUpObserver() {
        viewModel.apply {
            // Reloads the whole list from stored preferences and passes the emitted Boolean on to
            // other bus listeners.
            refreshData.observe(this@ServerActivity, Observer {
                loadAdapterData()
                RxBus.get().send(VersionChangedEvent(it))
            })
            toastMessage.observe(this@ServerActivity, Observer {
                showToast(it)
            })
            // A null value is treated as not loading and hides the loader.
            showLoader.observe(this@ServerActivity, Observer { isLoading ->
                if (isLoading == true) {
                    this@ServerActivity.showLoader()
                } else {
                    hideLoader()
                }
            })
        }
    }

    private fun initializeRecyclerView() {
        serverAdapter = ServerAdapter().apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(position: Int, view: View) {
                    // Reads the item through the field, which holds this same adapter once the
                    // assignment finishes, and that has happened before any tap can arrive.
                    val server = serverAdapter?.getItem(position)
                    server?.let { nonNullServer ->
                        setResult(RESULT_OK, ProxyFragment.getResultIntent(nonNullServer))
                        // No result is set when the item is null, so the activity stays open.
                        finish()
                    }
                }
            })
        }
        val linearLayoutManager = LinearLayoutManager(this@ServerActivity)
        binding.recyclerView.apply {
            layoutManager = linearLayoutManager
            adapter = serverAdapter
        }
        loadAdapterData()
    }

    private fun loadAdapterData() {
        val serverList = viewModel.getServerList(this@ServerActivity)
        // Clearing first makes each reload replace the rows instead of appending duplicates.
        serverAdapter?.clear()
        serverAdapter?.addItems(serverList)
    }

    private fun checkForPreviousConnection() {
        if (vpnStart) {
            val savedServer = viewModel.getSavedServer(this)
            savedServer?.let { server ->
                serverAdapter?.items?.let { serverList ->
                    run breaking@{
                        // Matches by ovpn value because the saved server comes from preferences,
                        // not from the adapter's own list.
                        serverList.forEachIndexed { index, obj ->
                            if (obj.ovpn == server.ovpn) {
                                // The index is kept on the view model rather than in the activity.
                                viewModel.prevConnectedPosition = index
                                // The flag is inverted, not set, so the outcome depends on its
                                // current value in the list.
                                obj.isConnected = !obj.isConnected
                                serverAdapter?.notifyDataSetChanged()
                                // Only the first match is changed. Returning to the labelled run
                                // block leaves forEachIndexed entirely instead of moving on to the
                                // next element.
                                return@breaking
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home button acts like back. With no result set, the caller receives
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
