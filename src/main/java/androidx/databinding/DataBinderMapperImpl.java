/*
 * Turns a layout resource id and its inflated root view into the matching hand-written binding,
 * which then finds its own child views from that root. Only the single-root path is mapped; the
 * other lookups answer null or 0 for every input.
 */
package androidx.databinding;

import android.view.View;

import com.velnenia.proxy.R;
import com.velnenia.proxy.databinding.ActivityLoginBinding;
import com.velnenia.proxy.databinding.ActivityMainBinding;
import com.velnenia.proxy.databinding.ActivityServerBinding;
import com.velnenia.proxy.databinding.ActivitySplashBinding;
import com.velnenia.proxy.databinding.DialogUrlBinding;
import com.velnenia.proxy.databinding.FragmentMainBinding;

/**
 * Written by hand, as the data-binding compiler would write it: DataBindingUtil asks it for the
 * binding of each layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Ids are compared in turn, and each match builds a new binding, so two calls for one
        // layout give two separate objects.
        if (layoutId == R.layout.activity_login) return new ActivityLoginBinding(component, view);
        if (layoutId == R.layout.activity_main) return new ActivityMainBinding(component, view);
        if (layoutId == R.layout.activity_server) return new ActivityServerBinding(component, view);
        if (layoutId == R.layout.activity_splash) return new ActivitySplashBinding(component, view);
        if (layoutId == R.layout.dialog_url) return new DialogUrlBinding(component, view);
        if (layoutId == R.layout.fragment_main) return new FragmentMainBinding(component, view);
        // Any id outside these six layouts gets null.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
