/*
 * Stand-in for the data binding runtime's ViewStub proxy (the runtime is not served): holds the
 * stub, the binding of the inflated layout (none here) and the binding that contains it.
 */
package android.databinding;

import android.view.ViewStub;

public class ViewStubProxy {
    public final ViewStub viewStub;
    public ViewDataBinding binding;
    public ViewDataBinding containingBinding;

    public ViewStubProxy(ViewStub viewStub) {
        this.viewStub = viewStub;
    }
}
