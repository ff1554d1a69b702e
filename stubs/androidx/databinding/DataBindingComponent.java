package androidx.databinding;

/**
 * Stand-in for the interface that the data binding compiler generates; no compiler runs here, and
 * this app binds no adapters, so it is empty.
 */
public interface DataBindingComponent {
}
