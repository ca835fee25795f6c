/*
 * Rebuilds the server list from the OVPN file response stored in shared preferences and reads the
 * last selected server from the same store. Each file entry with credentials yields one Server,
 * and entries without credentials are skipped. Its profile path lies under the app's cache
 * directory, and its user name and password come from the Base64-decoded credentials. It also
 * holds the list position of the previously connected server and a refreshData value that the
 * activity observes.
 */
package com.velnenia.ui.home.serverselection

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.velnenia.core.BaseViewModel
import com.velnenia.proxy.model.Server
import com.velnenia.util.Constants.BASE_FOLDER_NAME
import com.velnenia.util.Constants.PREV_POSITION
import com.velnenia.util.SharedPrefUtil
import java.io.File
import org.spongycastle.util.encoders.Base64

class ServerViewModel : BaseViewModel() {
    /**
     * Stays at PREV_POSITION until the activity finds the saved server in the list.
     */
    var prevConnectedPosition = PREV_POSITION
    val refreshData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Returns an empty list when no response is stored or the response has no files.
     */
    fun getServerList(context: Context): ArrayList<Server> {
        val serverList: ArrayList<Server> = arrayListOf()
        val ovpnFilesResponse = SharedPrefUtil.getOVPNFilesResponse(context)
        // For a profileName of p.ovpn, the path is cacheDir, then BASE_FOLDER_NAME, then p.ovpn,
        // joined with the platform separator.
        ovpnFilesResponse?.let { response ->
            response.files?.forEach { file ->
                val profilePath =
                    context.cacheDir.toString() + File.separator + BASE_FOLDER_NAME + File.separator + file.profileName
                // Credentials are Base64-encoded "username:password"
                file.credentials?.let { credentials ->
                    val decodedBytes = Base64.decode(credentials)
                    val decodedString = String(bytes = decodedBytes, charset = Charsets.UTF_8)
                    // Example: a decoded value of user:secret splits into [user, secret], which
                    // become the fourth and fifth constructor arguments.
                    val credentialParts = decodedString.split(":")
                    val server = Server(
                        file.fileName,
                        file.flag,
                        profilePath,
                        credentialParts[0],
                        credentialParts[1]
                    )
                    serverList.add(server)
                }
            }
        }
        return serverList
    }

    /**
     * When this returns null, the activity leaves every row unchanged.
     */
    fun getSavedServer(context: Context): Server? {
        return SharedPrefUtil.getLastSelectedServer(context)
    }
}
