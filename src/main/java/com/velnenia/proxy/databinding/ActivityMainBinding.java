/*
 * Holds the home activity's views, each found once by id from the inflated root. It also keeps a
 * ProxyViewModel that is only stored for later reads; no view is filled from it here.
 */
package com.velnenia.proxy.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.velnenia.proxy.R;
import com.velnenia.ui.home.ProxyViewModel;

/** Binding of activity_main, written by hand. */
public class ActivityMainBinding extends HandWrittenBinding {
    public final FrameLayout container;
    public final TextView expiryDateTextView;
    public final ImageView logOutImageView;
    public final ImageView refreshButton;
    public final ImageView settingsImageView;
    /**
     * Null until setViewModel, and changing it updates nothing on screen.
     */
    private ProxyViewModel viewModel;

    /**
     * A view id absent from the layout leaves its final field null.
     */
    public ActivityMainBinding(DataBindingComponent component, View root) {
        super(component, root);
        container = root.findViewById(R.id.container);
        expiryDateTextView = root.findViewById(R.id.expiryDateTextView);
        logOutImageView = root.findViewById(R.id.logOutImageView);
        refreshButton = root.findViewById(R.id.refreshButton);
        settingsImageView = root.findViewById(R.id.settingsImageView);
    }

    public ProxyViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ProxyViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
