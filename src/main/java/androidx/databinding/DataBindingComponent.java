package androidx.databinding;

/**
 * Written by hand, as the data-binding compiler would write it: no binding adapters need a
 * component here, so it is empty.
 */
public interface DataBindingComponent {
}
