/*
 * Holds the login screen's views and ties the PIN field to LoginViewModel.pin in both directions.
 * The text watcher copies every edit into pin, and the property callback copies pin back into the
 * field through showPin. The equality test in showPin is what stops the two from chasing each
 * other.
 */
package com.velnenia.proxy.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;

import com.velnenia.proxy.R;
import com.velnenia.ui.login.LoginViewModel;

/**
 * Binding of activity_login, written by hand. The PIN field and LoginViewModel.pin are kept in
 * step both ways.
 */
public class ActivityLoginBinding extends HandWrittenBinding {
    public final Button loginButton;
    public final EditText pinEditText;
    public final ImageView settingsImageView;
    public final TextView singup;
    public final ImageView visibilityImageView;
    /**
     * Null until setViewModel, so edits typed before then are not passed on.
     */
    private LoginViewModel viewModel;

    /**
     * Kept in a field so that the same instance can later be removed from a previous view model's
     * pin.
     */
    private final Observable.OnPropertyChangedCallback pinChanged =
            new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    showPin();
                }
            };

    public ActivityLoginBinding(DataBindingComponent component, View root) {
        super(component, root);
        loginButton = root.findViewById(R.id.loginButton);
        pinEditText = root.findViewById(R.id.pinEditText);
        settingsImageView = root.findViewById(R.id.settingsImageView);
        singup = root.findViewById(R.id.singup);
        visibilityImageView = root.findViewById(R.id.visibilityImageView);
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (viewModel != null) viewModel.getPin().set(s.toString());
            }
        });
    }

    public LoginViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(LoginViewModel viewModel) {
        // Detaching first stops an old view model from still overwriting this field.
        if (this.viewModel != null) this.viewModel.getPin().removeOnPropertyChangedCallback(pinChanged);
        this.viewModel = viewModel;
        // The new view model must not be null, because getPin is called on it directly.
        viewModel.getPin().addOnPropertyChangedCallback(pinChanged);
        // Shows the current pin at once rather than waiting for its next change.
        showPin();
    }

    private void showPin() {
        String pin = viewModel.getPin().get();
        // Example: typing 12 sets pin to "12", and the callback calls showPin. The texts already
        // match, so setText is skipped. The cursor stays where it is, and the watcher does not
        // fire again.
        if (!TextUtils.equals(pin, pinEditText.getText())) pinEditText.setText(pin);
    }
}
