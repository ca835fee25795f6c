/*
 * Holds the home fragment's views, found once by id from the inflated root, and a ProxyViewModel
 * that it only stores. The static inflate goes through DataBindingUtil, which hands the
 * fragment_main id to DataBinderMapperImpl and gets this class back.
 */
package com.velnenia.proxy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.velnenia.core.widget.AnimatedProgressBar;
import com.velnenia.proxy.R;
import com.velnenia.ui.home.ProxyViewModel;

/** Binding of fragment_main, written by hand. */
public class FragmentMainBinding extends HandWrittenBinding {
    public final ImageButton connectImageButton;
    public final TextView connectionStateTextView;
    public final CardView connectionStatusCardView;
    /**
     * Typed as the custom bar, so callers reach its animated setProgress(target, durationMs)
     * without a cast.
     */
    public final AnimatedProgressBar currentPercentage;
    public final TextView downloadSpeedTextView;
    public final ImageView flagImage;
    public final TextView gotoSupportTextView;
    public final TextView selectedServerNameTextView;
    public final LinearLayout topLayout;
    public final TextView uploadSpeedTextView;
    private ProxyViewModel viewModel;

    public FragmentMainBinding(DataBindingComponent component, View root) {
        super(component, root);
        connectImageButton = root.findViewById(R.id.connectImageButton);
        connectionStateTextView = root.findViewById(R.id.connectionStateTextView);
        connectionStatusCardView = root.findViewById(R.id.connectionStatusCardView);
        currentPercentage = root.findViewById(R.id.currentPercentage);
        downloadSpeedTextView = root.findViewById(R.id.downloadSpeedTextView);
        flagImage = root.findViewById(R.id.flagImage);
        gotoSupportTextView = root.findViewById(R.id.gotoSupportTextView);
        selectedServerNameTextView = root.findViewById(R.id.selectedServerNameTextView);
        topLayout = root.findViewById(R.id.topLayout);
        uploadSpeedTextView = root.findViewById(R.id.uploadSpeedTextView);
    }

    /**
     * A null parent with attachToParent false leaves the root unattached and without layout params
     * from a parent, so the caller must add it to a view tree. The cast to FragmentMainBinding
     * holds because the mapper builds this class for fragment_main.
     */
    public static FragmentMainBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_main, null, false);
    }

    public ProxyViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ProxyViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
