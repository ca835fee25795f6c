/*
 * Looks up no views; it only stores a SplashViewModel so the splash activity can read it back, and
 * setting it changes nothing on screen.
 */
package com.velnenia.proxy.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.velnenia.ui.splash.SplashViewModel;

/** Binding of activity_splash, written by hand. */
public class ActivitySplashBinding extends HandWrittenBinding {
    private SplashViewModel viewModel;

    public ActivitySplashBinding(DataBindingComponent component, View root) {
        super(component, root);
    }

    public SplashViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(SplashViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
