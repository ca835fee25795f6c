package com.velnenia.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.velnenia.core.BaseActivity
import com.velnenia.proxy.R
import com.velnenia.proxy.databinding.ActivityLoginBinding
import com.velnenia.ui.home.ProxyActivity
import com.velnenia.ui.urlpickerdialog.UrlPickerDialog

/**
 * Login screen: enters the pin, sends it with the device ANDROID_ID and moves on to ProxyActivity
 * once the server reports success.
 */
class LoginActivity : BaseActivity() {

    //access to data layer
    private lateinit var viewModel: LoginViewModel

    //activity binding
    private lateinit var binding: ActivityLoginBinding

    private var passVisibility: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_login)
        // The LoginViewModel outlives a configuration change, so a reply in flight still reaches
        // the new activity.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        binding.viewModel = viewModel

        //subscribe observers
        setUpObservers()

        binding.settingsImageView.setOnClickListener {
            //showing Url picker dialog
            val instance = UrlPickerDialog.getInstance()
            instance.isCancelable = true
            instance.show(supportFragmentManager, UrlPickerDialog.TAG)
        }

        // Each tap starts a new attempt with a counter of 1.
        binding.loginButton.setOnClickListener {
            //on click listener for login button
            viewModel.login(context, getAndroidId(), 1)
        }

        // Fills in the pin from the last successful login. It runs after binding.viewModel is set,
        // so the two-way binding shows it in the field.
        val previousPin = viewModel.getPreviousPin(context)
        if (previousPin != null) {
            viewModel.pin.set(previousPin)
        }

        // passVisibility false means the pin is masked, so the first tap shows it as plain text.
        binding.visibilityImageView.setOnClickListener {
            //on click listener that toggles showing the pin in the text field
            if (passVisibility) {
                binding.pinEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility)
            } else {
                binding.pinEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility_off)
            }

            // Changing the transformation method can move the cursor, so it is put back after the
            // trimmed text.
            val pass: String = binding.pinEditText.getText()?.trim().toString()
            if (pass.isNotEmpty()) {
                binding.pinEditText.setSelection(pass.length)
            }
            //toggling the bool value
            passVisibility = !passVisibility
        }

        binding.singup.setOnClickListener {
            //opens the order page in browser
            launchUrl("https://vendor.example/order/")
        }

    }

    private fun launchUrl(url: String) {
        val builder = CustomTabsIntent.Builder()

        // modify toolbar color
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorAccent))

        // add share button to overflow menu
        builder.addDefaultShareMenuItem()

        // show website title at toolbar
        builder.setShowTitle(true)

        val customTabsIntent = builder.build()

        // launch website
        customTabsIntent.launchUrl(this, Uri.parse(url))

    }

    /**
     * Sent as unique_key. On Android 8 and later the value differs per app signing key and user.
     */
    private fun getAndroidId(): String {
        return Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Observers are bound to this activity's lifecycle and are removed when it is destroyed.
     */
    private fun setUpObservers() = with(viewModel) {

        toastMessage.observe(activity, Observer {
            //toast message observers

            showToast(it)
        })


        showLoader.observe(activity, Observer {
            //observer that will display and hide loader depending on the data returned
            if (it) showLoader() else hideLoader()
        })


        // Only true navigates. finish() takes the login screen off the back stack.
        performNavigation.observe(activity, Observer {
            //observer that will perform next activity to be shown
            if (it) {
                //navigate to next page
                startActivity(ProxyActivity.newIntent(context, true))
                finish()

            }
        })

    }


    companion object {
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
