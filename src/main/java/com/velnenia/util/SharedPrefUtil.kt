/*
 * Reads and writes login, profile-download and server-selection state in one private
 * SharedPreferences file named after the package. Each setter opens a fresh editor and commits it
 * synchronously, so every call is its own write. Objects are stored as Gson JSON strings and
 * parsed back on read, and clear resets a fixed subset of the keys to their defaults.
 */
package com.velnenia.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.velnenia.proxy.model.Server
import com.velnenia.webservice.response.OVPNFilesResponse

class SharedPrefUtil {

    companion object {

        private const val PREF_NAME = "shared_pref"

        private const val KEY_LOGGED_STATUS = "is_logged_in"
        private const val KEY_OVPN_FILES_RESPONSE = "ovpn_files_response"
        private const val KEY_DOWNLOAD_STATUS = "is_downloaded"
        private const val KEY_VERSION = "version"
        private const val KEY_PIN = "pin_number"
        private const val KEY_EXPIRY_DATE = "expiry_date"
        private const val KEY_LAST_SELECTED_SERVER = "last_selected_server"
        private const val KEY_SELECTED_URL = "selected_url"
        private const val KEY_SELECTED_URL_INDEX = "selected_url_index"
        private const val KEY_SELECTED_SERVER = "server"
        /**
         * Returned by getVersion when no version is stored and written back by clear, so -1 means
         * no known version.
         */
        const val defaultVersion = -1

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(context.packageName + "." + PREF_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Targets the same file as getSharedPreferences; the Boolean that commit returns is
         * discarded by every caller.
         */
        private fun getEditor(context: Context): SharedPreferences.Editor {
            return context.getSharedPreferences(context.packageName + "." + PREF_NAME,
                    Context.MODE_PRIVATE).edit()
        }

        fun putLoggedInStatus(context: Context, isLoggedIn: Boolean) {
            getEditor(context).putBoolean(KEY_LOGGED_STATUS, isLoggedIn).commit()
        }

        fun getLoggedInStatus(context: Context): Boolean {
            return getSharedPreferences(context).getBoolean(KEY_LOGGED_STATUS, false)
        }

        /**
         * Private with no getter here; only clear writes the download flag.
         */
        private fun putDownloadStatus(context: Context, isDownloaded: Boolean) {
            getEditor(context).putBoolean(KEY_DOWNLOAD_STATUS, isDownloaded).commit()
        }

        fun putVersion(context: Context, version: Int) {
            getEditor(context).putInt(KEY_VERSION, version).commit()
        }

        fun getVersion(context: Context): Int {
            return getSharedPreferences(context).getInt(KEY_VERSION, defaultVersion)
        }

        fun putFilesResponse(context: Context, response: OVPNFilesResponse?) {
            // Gson turns a null response into the text null, so clear stores that string rather
            // than removing the key.
            getEditor(context).putString(KEY_OVPN_FILES_RESPONSE, Gson().toJson(response)).commit()
        }

        fun getOVPNFilesResponse(context: Context): OVPNFilesResponse? {
            val result = getSharedPreferences(context).getString(KEY_OVPN_FILES_RESPONSE, "")

            // A missing key reads as the empty default and gives null; the stored text null is
            // non-empty, but Gson parses it back to null, so a cleared value also reads as null.
            if (result != null && result.isNotEmpty()) {
                return Gson().fromJson<OVPNFilesResponse>(result, OVPNFilesResponse::class.java)
            }

            return null
        }


        fun putServer(context: Context, server: Server) {
            // Written under the key server, separate from the last-selected server; nothing in
            // this class reads it back.
            getEditor(context).putString(KEY_SELECTED_SERVER, Gson().toJson(server)).commit()
        }

        private fun clearSelectedServer(context: Context) {
            // Android treats putString with a null value as removing the key, so this deletes the
            // stored server.
            getEditor(context).putString(KEY_SELECTED_SERVER, null).commit()
        }

        fun putPin(context: Context, pin: String?) {
            getEditor(context).putString(KEY_PIN, pin).commit()
        }

        fun getPin(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_PIN, null)
        }

        fun putExpiryDate(context: Context, expiryDate: String?) {
            getEditor(context).putString(KEY_EXPIRY_DATE, expiryDate).commit()
        }

        fun getExpiryDate(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_EXPIRY_DATE, null)
        }

        fun putLastSelectedServer(context: Context, server: Server?) {
            getEditor(context).putString(KEY_LAST_SELECTED_SERVER, Gson().toJson(server)).commit()
        }

        fun getLastSelectedServer(context: Context): Server? {
            // Unlike the files response, the default here is null; a missing key and the stored
            // text null both end in null.
            val result = getSharedPreferences(context).getString(KEY_LAST_SELECTED_SERVER, null)

            if (result != null && result.isNotEmpty()) {
                return Gson().fromJson<Server>(result, Server::class.java)
            }

            return null
        }

        fun putSelectedUrl(context: Context, selectedUrl: String) {
            getEditor(context).putString(KEY_SELECTED_URL, selectedUrl).commit()
        }

        fun getSelectedUrl(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_SELECTED_URL, null)
        }

        fun putSelectedUrlIndex(context: Context, selectedUrlIndex: Int) {
            getEditor(context).putInt(KEY_SELECTED_URL_INDEX, selectedUrlIndex).commit()
        }

        fun getSelectedUrlIndex(context: Context): Int {
            // Falls back to Constants.SELECTED_URL_INDEX, -1, when no index has been saved.
            return getSharedPreferences(context).getInt(KEY_SELECTED_URL_INDEX,
                    Constants.SELECTED_URL_INDEX)
        }

        /**
         * PIN, selected URL and URL index are left untouched; the seven resets are separate
         * commits, not one atomic write.
         */
        fun clear(context: Context) {
            putLoggedInStatus(context, false)
            putDownloadStatus(context, false)
            putVersion(context, defaultVersion)
            putFilesResponse(context, null)
            putExpiryDate(context, null)
            putLastSelectedServer(context, null)
            clearSelectedServer(context)
        }
    }
}
