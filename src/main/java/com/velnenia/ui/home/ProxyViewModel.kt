/*
 * Talks to the remote API for the home screen. It checks the PIN, logs out, and keeps the locally
 * stored OVPN files in step with the server's version. Each network method reads the selected base
 * URL from SharedPrefUtil. On failure it calls setUpBaseUrl and calls itself again with
 * callCounter plus one, until the counter reaches the size of BuildConfig.API_URLS. Results reach
 * the UI only through LiveData posted with postValue, including the loader and toast fields from
 * BaseViewModel. checkVersionStatus and getOVPNFiles both end in downloadUsingRx, which fetches
 * every listed file and then stores the version and list, or resets the version when any file
 * fails.
 */
package com.velnenia.ui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.velnenia.core.BaseViewModel
import com.velnenia.proxy.BuildConfig
import com.velnenia.proxy.R
import com.velnenia.proxy.model.Server
import com.velnenia.repository.FileRepository
import com.velnenia.repository.FileRepositoryImpl
import com.velnenia.util.FileUtil
import com.velnenia.util.SharedPrefUtil
import com.velnenia.util.hasInternetConnection
import com.velnenia.webservice.ApiClient
import com.velnenia.webservice.ApiService
import com.velnenia.webservice.response.ApiCallback
import com.velnenia.webservice.response.OVPNFileResponse
import com.velnenia.webservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
This ViewModel class handles the PIN, logout and OVPN file calls of the home screen
 */
class ProxyViewModel : BaseViewModel() {
    /**
     * Plain flag, not observable; no method in this class reads or writes it.
     */
    var isConnected: Boolean = false

    /**
     * One repository serves both the list request in getOVPNFiles and each file download in
     * downloadUsingRx.
     */
    private var fileRepository: FileRepository = FileRepositoryImpl()

    /**
     * The LiveData holders are built lazily on first access; this one is posted true only after
     * the server answers exactly "Logged out successfully" and local files and preferences have
     * been wiped.
     */
    val logoutSuccess: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Carries whatever text checkPinExpiry got back that matched none of its error prefixes; the
     * same text is saved with putExpiryDate.
     */
    val expiryDate: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    /**
     * Posted true when checkPinExpiry maps the reply to an error, after files and preferences have
     * been cleared.
     */
    val isExpired: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    private val refreshData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Posted by checkPinExpiry with the server it was given, only when the reply is taken as an
     * expiry and that server is non-null.
     */
    val selectedServer by lazy { MutableLiveData<Server>() }

    fun getSavedServer(context: Context): Server? {
        return SharedPrefUtil.getLastSelectedServer(context)
    }


    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    /**
     * Uses putServer, not putLastSelectedServer, so it writes through a different SharedPrefUtil
     * call from the one whose entry getSavedServer reads.
     */
    fun saveConnectedServer(server: Server, context: Context) {
        SharedPrefUtil.putServer(context, server)
    }


    fun getSavedExpiryDate(context: Context): String? {
        return SharedPrefUtil.getExpiryDate(context)
    }

    /**
     * Compares the server's list version with the stored one, and only a different version starts
     * a download. A null body, or running out of URLs on failure, ends the check with no UI
     * change.
     */
    fun checkVersionStatus(context: Context,callCounter: Int) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        val apiService: ApiService? = ApiClient.getApiService(baseUrl)
        // If getApiService returns null, the safe calls skip the request and neither callback
        // runs.
        val call = apiService?.files
        // The loader is hidden before the request and shown again only once a download has been
        // started below.
        showLoader.postValue(false)
        call?.enqueue(object : Callback<OVPNFilesResponse?> {
            override fun onResponse(call: Call<OVPNFilesResponse?>?, response: Response<OVPNFilesResponse?>) {
                val filesResponse: OVPNFilesResponse? = response.body()
                if (filesResponse != null) {
                    if (filesResponse.version == SharedPrefUtil.getVersion(context)) {
                        showLoader.postValue(false)
                    } else {
                        // The new version is stored before the download starts. downloadUsingRx
                        // stores it again only after every file arrives, and forgets it when one
                        // fails.
                        SharedPrefUtil.putVersion(context, filesResponse.version)
                        proceedToDownload(context, filesResponse)
                        showLoader.postValue(true)
                    }
                }

            }

            override fun onFailure(call: Call<OVPNFilesResponse?>?, t: Throwable) {
                // Switch the base URL and retry until every URL has been tried once
                if (callCounter < BuildConfig.API_URLS.size){
                    setUpBaseUrl(context)
                    checkVersionStatus(context,callCounter + 1)
                }
            }
        })

    }

    /**
     * Stored files are deleted first, even when the new list is empty. In that case no download
     * runs, the files stay deleted, and the new version remains stored.
     */
    internal fun proceedToDownload(context: Context, filesResponse: OVPNFilesResponse) {
        FileUtil.deleteFiles(context)
        if (filesResponse.files?.isNotEmpty() == true) {
            downloadUsingRx(filesResponse.files, filesResponse, context)
        }
    }

    /**
     * Fetches the list and downloads it without comparing versions. callCounter drives the same
     * URL-rotation retry as the other network calls.
     */
    fun getOVPNFiles(context: Context,callCounter :Int) {

        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        // The downloading loader shown on subscribe is hidden when downloadUsingRx ends, or when
        // every URL failed.
        val disposable: Disposable = fileRepository.getOVPNFiles(baseUrl).observeOn(Schedulers.io())
            .doOnSubscribe { showDownloadingLoader.postValue(true) }.subscribeOn(Schedulers.io()).subscribe(
                { filesResponse ->
                    if (filesResponse != null) {
                        // The version is stored as soon as the list arrives, before any file is
                        // fetched; downloadUsingRx forgets it when a file fails.
                        SharedPrefUtil.putVersion(context, filesResponse.version)
                        // A null or empty list starts no download, but the version above has
                        // already been saved.
                        if (filesResponse.files?.isNotEmpty() == true) {
                            downloadUsingRx(filesResponse.files, filesResponse, context)
                        }
                    }

                }) {
                // Same retry rule as checkVersionStatus: each failure switches the base URL until
                // every URL has been tried once; then the loader hides and the error shows.
                if (callCounter < BuildConfig.API_URLS.size){
                    setUpBaseUrl(context)
                    getOVPNFiles(context,callCounter + 1)
                } else {
                    showDownloadingLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                }
            }
        addDisposable(disposable)
    }


    /**
     * Downloads every file in the list as one batch. The stored version and list are updated only
     * if all files arrive; otherwise the version is reset.
     */
    private fun downloadUsingRx(
        fileList: List<OVPNFileResponse>,
        body: OVPNFilesResponse,
        context: Context
    ) {
        // Read once, so every file in one batch comes from the same base URL.
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        // flatMapSingle subscribes to all downloads at once, each on its own io worker, so files
        // arrive in any order. toList succeeds only after every single succeeds. The first error
        // ends the batch and disposes the downloads still running.
        val disposable: Disposable = Observable.fromIterable(fileList)
            .flatMapSingle { fileModel: OVPNFileResponse ->
                fileRepository.downloadFile(baseUrl, fileModel, context).subscribeOn(Schedulers.io())
            }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).toList().subscribe({
                // Version and full response are written only here, so the recorded pair always
                // describes a batch that fully downloaded.
                SharedPrefUtil.putVersion(context, body.version)
                SharedPrefUtil.putFilesResponse(context, body)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                refreshData.postValue(true)
            }) { _ ->
                // The version stored before the download is reset to the default (no version), so
                // the next check downloads again.
                SharedPrefUtil.putVersion(context, SharedPrefUtil.defaultVersion)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.error_file_downloading))
            }
        addDisposable(disposable)
    }

    /**
     * Does nothing when checkNetwork fails or no PIN is stored. Otherwise it sends the PIN and
     * sorts the reply text into an error, which wipes local data, or an expiry, which is saved and
     * shown.
     */
    fun checkPinExpiry(context: Context, server: Server?,callCounter: Int) {
        if (checkNetwork(context)) {
            val pin = SharedPrefUtil.getPin(context)
            if (pin != null) {

                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                val apiService = ApiClient.getApiService(baseUrl)
                val call = apiService?.checkPinExpiry(pin)

                call?.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(call: Call<ApiCallback?>?, response: Response<ApiCallback?>) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val apiCallback = response.body()
                            if (apiCallback != null) {
                                val message = apiCallback.data
                                if (message != null) {
                                    // Prefixes are matched in order and case-sensitively: "Pin
                                    // expired" differs in case from the "PIN ..." ones. A reply of
                                    // "PIN is blocked by admin" becomes "Your PIN is blocked",
                                    // which is shown as a toast, followed by the wipe below.
                                    val finalMessage = if (message.startsWith("Pin expired")) {
                                        "Your PIN has expired"
                                    } else if (message.startsWith("PIN is blocked")) {
                                        "Your PIN is blocked"
                                    } else if (message.startsWith("PIN not found")) {
                                        "Your PIN not found"
                                    } else if (message.startsWith("Reseller blocked")) {
                                        "Your Reseller blocked"
                                    } else if (message.startsWith("Parent reseller blocked")) {
                                        "Your Parent reseller blocked"
                                    } else if (message.startsWith("IMI blank")) {
                                        "Your device ID Removed"
                                    } else {
                                        // Any other text is taken as the expiry itself; the branch
                                        // yields null so the wipe is skipped.
                                        SharedPrefUtil.putExpiryDate(context, message)
                                        expiryDate.postValue(message)
                                        if (server != null) {
                                            selectedServer.postValue(server)
                                        }
                                        null
                                    }
                                    if (finalMessage != null) {
                                        toastMessage.postValue(finalMessage)
                                        // The toast is queued first, then files and preferences
                                        // are cleared, and isExpired is posted last.
                                        FileUtil.deleteFiles(context)
                                        SharedPrefUtil.clear(context)
                                        isExpired.postValue(true)
                                    }
                                }

                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiCallback?>?, t: Throwable) {
                        // Once every URL has been tried, nothing is posted, so the UI gets no
                        // error.
                        if (callCounter < BuildConfig.API_URLS.size){
                            setUpBaseUrl(context)
                            checkPinExpiry(context,server,callCounter + 1)
                        }
                    }
                })
            }
        }
    }

    /**
     * Guards with hasInternetConnection rather than checkNetwork. The loader is shown only once a
     * PIN exists and a request is about to be made.
     */
    fun logout(context: Context, callCounter: Int) {

        if (hasInternetConnection(context)){
            val pin = SharedPrefUtil.getPin(context)
            if (pin != null) {

                showLoader.postValue(true)
                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                val apiService = ApiClient.getApiService(baseUrl)
                val call = apiService?.logoutUser(pin)
                call?.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(call: Call<ApiCallback?>?, response: Response<ApiCallback?>) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val apiCallback = response.body()
                            if (apiCallback != null) {
                                val message = apiCallback.data
                                if (message != null) {
                                    // Exact, case-sensitive equality; any other reply only hides
                                    // the loader and leaves stored data in place.
                                    if (message == "Logged out successfully") {
                                        FileUtil.deleteFiles(context)
                                        SharedPrefUtil.clear(context)
                                        toastMessage.postValue(message)
                                        logoutSuccess.postValue(true)
                                    }
                                }

                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiCallback?>?, t: Throwable) {
                        // Same retry rule as checkVersionStatus: each failure switches the base
                        // URL before retrying, until every URL has been tried once.
                        if (callCounter < BuildConfig.API_URLS.size){
                            setUpBaseUrl(context)
                            logout(context,callCounter + 1)
                        } else {
                            // Intermediate retries keep the loader visible; only the last failure
                            // hides it.
                            showLoader.postValue(false)
                        }
                    }
                })
            }
        }

    }

}
