/*
 * Callback for a list item click, giving its adapter position and view.
 */
package com.velnenia.core

import android.view.View

interface OnItemClickListener {
    fun onItemClick(position: Int, view: View)
}
