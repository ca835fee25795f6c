/*
 * Adapter for the server picker. The inherited list holds the server names shown in the rows, and
 * a parallel urls list holds their addresses at matching positions. addItems loads both lists and
 * the row to highlight. Each bound row gets a divider-coloured background if its position is that
 * row, and white otherwise. A tap on a row goes from the view holder to the adapter's
 * itemClickListener with the adapter position.
 */
package com.velnenia.ui.urlpickerdialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velnenia.core.BaseRecyclerViewAdapter
import com.velnenia.proxy.R

import java.util.ArrayList

class UrlsAdapter : BaseRecyclerViewAdapter<String>() {

    /**
     * Kept the same length and order as list so that getUrl(position) matches the tapped row.
     */
    private var urls: ArrayList<String> = ArrayList()

    /**
     * -1 matches no position, so no row is highlighted until addItems sets a real index.
     */
    private var previousSelectionIndex = -1

    fun addItems(items: ArrayList<String>, urls: ArrayList<String>, prevSelectedIndex: Int) {
        // Appends instead of replacing, so calling it twice without clear duplicates every row.
        list.addAll(items)
        this.urls.addAll(urls)
        this.previousSelectionIndex = prevSelectedIndex
        reload()
    }

    override fun clear() {
        list.clear()
        urls.clear()
        reload()
    }

    fun getUrl(position: Int): String? {
        // Positions at or past the end give null; with 3 URLs, position 3 returns null.
        if (position < urls.size)
            return urls[position]
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return UrlsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_url, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? UrlsViewHolder)?.apply {
            setUpView(getItem(position), position)
        }
    }

    inner class UrlsViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        /**
         * Initializers run in declaration order, so this runs before textView and containerLayout
         * are set; it uses neither of them.
         */
        init {
            view.setOnClickListener(this)
        }

        private val textView: AppCompatTextView = view.findViewById(R.id.urlNameTextView)
        private val containerLayout: LinearLayout = view.findViewById(R.id.containerLayout)

        fun setUpView(server: String?, position: Int) {
            // Both branches set the background, so a recycled row never keeps the highlight from
            // an earlier position.
            if (position != previousSelectionIndex) {
                containerLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.white
                    )
                )
            } else {
                containerLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.divider
                    )
                )
            }

            // A null name leaves the existing text unchanged.
            server?.let {
                textView.text = it
            }
        }

        override fun onClick(v: View) {
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }
}
