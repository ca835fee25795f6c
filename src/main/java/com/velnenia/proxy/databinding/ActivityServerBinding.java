/*
 * Finds the server list screen's RecyclerView and Toolbar once from the inflated root; it carries
 * no view model and pushes no data into the views.
 */
package com.velnenia.proxy.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenia.proxy.R;

/** Binding of activity_server, written by hand. */
public class ActivityServerBinding extends HandWrittenBinding {
    public final RecyclerView recyclerView;
    public final Toolbar toolbar;

    public ActivityServerBinding(DataBindingComponent component, View root) {
        super(component, root);
        recyclerView = root.findViewById(R.id.recyclerView);
        toolbar = root.findViewById(R.id.toolbar);
    }
}
