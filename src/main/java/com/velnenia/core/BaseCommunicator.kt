/*
 * Contract for user feedback: toast messages and showing or hiding a loader.
 */
package com.velnenia.core

interface BaseCommunicator {
    fun showToast(message: String)
    fun showLoader()
    fun hideLoader()
}
