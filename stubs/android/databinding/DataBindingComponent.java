/*
 * Stand-in for the data binding runtime's component interface (the runtime is not served).
 * The generated bindings only pass it through.
 */
package android.databinding;

public interface DataBindingComponent {
}
