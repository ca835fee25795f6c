/*
 * Full-width dialog that lists the servers from BuildConfig.API_URLS and switches the API base URL
 * to the one the user taps. onViewCreated builds the adapter, attaches it to the RecyclerView and
 * then fills it. loadData reaches the adapter through a safe call, so it would silently do nothing
 * if it ran before initAdapter. A tap updates ApiClient, stores the 1-based index and the URL in
 * SharedPrefUtil, sends a UrlSelectedEvent on RxBus and dismisses the dialog.
 */
package com.velnenia.ui.urlpickerdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnenia.core.OnItemClickListener
import com.velnenia.proxy.BuildConfig
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.DialogUrlBinding
import com.velnenia.util.SharedPrefUtil
import com.velnenia.events.UrlSelectedEvent
import com.velnenia.webservice.ApiClient
import com.michaelflisar.rxbus2.RxBus

import java.util.ArrayList

class UrlPickerDialog : DialogFragment() {
    private var urlAdapter: UrlsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme; only the title is removed.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is used only to inflate the layout; nothing keeps a reference to it.
        return DataBindingUtil.inflate<DialogUrlBinding>(
            inflater,
            R.layout.dialog_url, container, false
        ).root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdapter()
        // Must run after initAdapter, because it hands urlAdapter to the RecyclerView.
        initRecyclerView()
        loadData()
    }

    private fun initAdapter() {
        urlAdapter = UrlsAdapter().apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(position: Int, view: View) {
                    // getUrl gives null for a position past the URL list, and then the tap does
                    // nothing: no toast, no save, no dismiss.
                    getUrl(position)?.let {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.url_selection_successful),
                            Toast.LENGTH_SHORT
                        ).show()
                        ApiClient.updateBaseUrl(it)
                        // The stored index is 1-based, as setUpBaseUrl keeps it. It picks the same
                        // server only while API_URLS keeps its iteration order.
                        SharedPrefUtil.putSelectedUrlIndex(requireContext(), position + 1)
                        SharedPrefUtil.putSelectedUrl(requireContext(), it)
                        // Sent last, so subscribers see ApiClient and the stored preferences
                        // already updated.
                        RxBus.get().send(UrlSelectedEvent(it))
                        dismiss()
                    }
                }
            })
        }
    }

    private fun initRecyclerView() {
        val mLayoutManager = LinearLayoutManager(requireContext())
        // Uses the view returned by onCreateView, which is set by the time onViewCreated runs.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = urlAdapter
    }

    private fun loadData() {
        val urlMap = BuildConfig.API_URLS

        val servers = ArrayList<String>()
        val urls = ArrayList<String>()
        // One pass fills both lists, so servers[i] is the display name for urls[i], as getUrl
        // expects.
        urlMap.entries.forEach {
            servers.add(it.key)
            urls.add(it.value)
        }
        // The stored 1-based index marks the previously chosen row.
        urlAdapter?.addItems(servers, urls, SharedPrefUtil.getSelectedUrlIndex(requireContext()) - 1)

    }

    //Dialog spans the full screen width
    override fun onStart() {
        super.onStart()
        val displayMetrics = resources.displayMetrics
        // Width of the whole display in pixels; the height still wraps the content.
        val width = displayMetrics.widthPixels
        if (dialog != null) {
            val window = dialog!!.window
            if (window != null) {
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                // Only set when a window exists, so a tap outside cancels the dialog only in that
                // case.
                dialog!!.setCanceledOnTouchOutside(true)
            }
        }
    }

    companion object {
        var TAG: String = javaClass.simpleName

        @JvmStatic
        fun getInstance(): UrlPickerDialog {
            // Returns a dialog with an empty arguments bundle; it takes no parameters.
            val dialog = UrlPickerDialog()
            dialog.arguments = Bundle()
            return dialog
        }
    }

}
