package com.velnenia.core

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected var list = ArrayList<T>()
    protected var itemClickListener: OnItemClickListener? = null
    val items get() = list

    /**
     * Appends rather than replaces. The elements are copied, so later changes to the caller's list
     * are not seen.
     */
    fun addItems(items: ArrayList<T>) {
        list.addAll(items)
        reload()
    }

    open fun clear(){
        list.clear()
        reload()
    }

    fun getItem(position: Int): T {
        return list[position]
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int = list.size


    protected fun reload() {
        // The list changes on the calling thread and is refreshed at once, so no layout pass sees
        // a changed list without notice.
        notifyDataSetChanged()
    }


}
