/*
 * Declares a single callback that receives an expiry date as a string.
 */
package com.velnenia.ui.home.callback

interface ActivityCommunicator {
    fun setExpiryDate(expiryDate: String)
}
