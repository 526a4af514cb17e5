/*
 * Stand-in for the data binding runtime's ViewStub proxy (the runtime is not served): holds the
 * stub (a), the binding of the inflated layout (b, none here) and the binding that contains it (e).
 */
package android.databinding;

import android.view.ViewStub;

public class m {
    public final ViewStub a;
    public ViewDataBinding b;
    public ViewDataBinding e;

    public m(ViewStub viewStub) {
        this.a = viewStub;
    }
}
