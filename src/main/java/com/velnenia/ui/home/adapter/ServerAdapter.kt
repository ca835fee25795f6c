/*
 * Binds Server items from the base adapter's list into rows inflated from item_server, showing
 * each server's country and loading its flag image with Glide. Each row holder registers itself as
 * the click listener of its whole row. It forwards taps, with the holder's position at click time,
 * to the listener kept by the base adapter.
 */
package com.velnenia.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnenia.core.BaseRecyclerViewAdapter
import com.velnenia.proxy.R
import com.velnenia.proxy.model.Server

class ServerAdapter : BaseRecyclerViewAdapter<Server>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ServerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))
    }

    /**
     * Holders of any other type are ignored. A null item from getItem is skipped by setUpView, so
     * a recycled row keeps whatever it showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ServerViewHolder)?.run { this.setUpView(getItem(position)) }
    }

    inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val textView: AppCompatTextView = view.findViewById(R.id.serverNameTextView)
        private val flagImage: AppCompatImageView = view.findViewById(R.id.flagImage)

        init {
            view.setOnClickListener(this)
        }

        fun setUpView(server: Server?) {
            server?.let {
                textView.text = it.country
                // Loading into the same image view replaces any request a recycled row started
                // earlier, and the web icon is shown until the flag arrives.
                Glide.with(flagImage.context)
                    .load(it.flagUrl)
                    .centerCrop()
                    .placeholder(R.drawable.ic_web)
                    .into(flagImage)
            }
        }

        override fun onClick(v: View) {
            // The position is read when the tap happens, so it reflects where the row sits in the
            // list now rather than where it was bound.
            itemClickListener?.onItemClick(adapterPosition, v)
        }

    }
}
