/*
 * Finds the URL dialog's RecyclerView once from the inflated root; the list's adapter and data are
 * left to whoever uses the binding.
 */
package com.velnenia.proxy.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenia.proxy.R;

/** Binding of dialog_url, written by hand. */
public class DialogUrlBinding extends HandWrittenBinding {
    public final RecyclerView recyclerView;

    public DialogUrlBinding(DataBindingComponent component, View root) {
        super(component, root);
        recyclerView = root.findViewById(R.id.recyclerView);
    }
}
