package com.velnenia.ui.login

import android.content.Context
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import com.velnenia.core.BaseViewModel
import com.velnenia.proxy.BuildConfig
import com.velnenia.proxy.R
import com.velnenia.util.SharedPrefUtil
import com.velnenia.webservice.ApiClient
import com.velnenia.webservice.response.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Validates the pin, posts the login form and exposes loader, toast and navigation state to
 * LoginActivity.
 */
class LoginViewModel : BaseViewModel() {

    init {
        printMap()
    }

    //two-way data binding
    val pin = ObservableField<String>()

    /**
     * Validation message for the pin; null means no error.
     */
    private val pinError = ObservableField<Any>()

    val performNavigation: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }


    fun getPreviousPin(context: Context): String? {
        //returns the pin stored in sharedPrefs or null
        return SharedPrefUtil.getPin(context)
    }

    /**
     * callCounter is the attempt number; the button passes 1. enqueue is asynchronous, so this
     * returns before any result.
     */
    fun login(context: Context, androidId: String, callCounter: Int) {
        //function for login and SharedPrefUtils

        if (isInputOkay()) {
            //checking for valid input
            if (checkNetwork(context)) {
                //checking for valid Network
                showLoader.postValue(true)
                //creating map for the login types
                val fieldMap = getFieldMap(androidId)

                //getting selected base url from sharedPref or setting it up
                val baseUrl = SharedPrefUtil.getSelectedUrl(context) ?: setUpBaseUrl(context)

                //creating an instance of api service
                val apiCall: Call<ApiCallback>? = ApiClient.getApiService(baseUrl)?.loginUser(fieldMap)
                apiCall?.enqueue(object : Callback<ApiCallback> {
                    //overriding callback to get response
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                        //if call is failed trying again

                        val nextCounter = callCounter + 1
                        // Each failed attempt moves to the next base URL and retries with counter
                        // + 1, until every URL has been tried once; then the login error shows.
                        if (callCounter < BuildConfig.API_URLS.size) {
                            //setting the base url up again before retrying
                            setUpBaseUrl(context)
                            // trying again and saving number of calls
                            login(context, androidId, nextCounter)
                        } else {
                            showLoader.postValue(false)
                            toastMessage.postValue(context.getString(R.string.login_error))
                        }


                    }

                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        // The loader is hidden for every response, successful or not.
                        showLoader.postValue(false)
                        //on response store the user from server in shared pref
                        if (response.isSuccessful) {
                            //checking for successful connection to server
                            val loginResponse = response.body()
                            // A null body or null data shows no message. Only the exact text
                            // "Logged in successfully" counts as a login. Any other text is shown
                            // as a toast.
                            if (loginResponse != null) {
                                //if a response is received from server
                                val loginMessage = loginResponse.data

                                //when any data reached
                                if (loginMessage != null) {
                                    //when there something in the response
                                    when (loginMessage) {
                                        "Logged in successfully" -> {
                                            //on login
                                            //setting a logged in state in shared preferences
                                            SharedPrefUtil.putLoggedInStatus(context, true)
                                            //saving the pin in shared preferences
                                            SharedPrefUtil.putPin(context, pin.get()!!)
                                            // Navigation is posted only after the status and pin
                                            // are stored.
                                            performNavigation.postValue(true)
                                        }

                                        else -> {
                                            //response error
                                            toastMessage.postValue(loginMessage)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Non-2xx responses show the generic login error instead of any server
                            // text.
                            toastMessage.postValue(context.getString(R.string.login_error))
                        }
                    }
                })
            }
        }
    }

    /**
     * Form fields for loginUser. pin is non-null here because login calls this only after
     * isInputOkay.
     */
    private fun getFieldMap(androidId: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        map.set("login_pin", pin.get()!!)
        map.set("unique_key", androidId)
        map.set("brand_name", "examplebrand")
        return map
    }

    /**
     * Clears the old error first, so a valid pin leaves none showing. A null or empty pin fails; a
     * pin of only spaces passes.
     */
    private fun isInputOkay(): Boolean {

        //reloading all the errors
        hideAllError()
        val isDataValid = pin.get()?.isNotEmpty() ?: false
        if (!isDataValid) {
            pinError.set("Enter a valid pin")
        }
        return isDataValid
    }

    private fun hideAllError() {

        //set all fields to null to show there are no error
        pinError.set(null)
    }



}
