/*
 * Stand-in for the data binding runtime's base class (the runtime is not served), with the members
 * the generated bindings use: mapBindings maps a layout's views into slots by tag and id,
 * setRootTag tags the root, invalidateAll invalidates, requestRebind posts a rebind to the main
 * thread and executeBindings executes it while hasPendingBindings reports pending work.
 */
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {

    /** Layouts included by a binding; none of this app's layouts include any. */
    protected static class IncludedLayouts {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean rebindPending;

    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            rebindPending = false;
            if (hasPendingBindings()) executeBindings();
        }
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
    }

    public abstract boolean setVariable(int variableId, int fieldId);

    protected abstract boolean onFieldChange(int localFieldId, Object object);

    protected abstract void executeBindings();

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected void requestRebind() {
        if (!rebindPending) {
            rebindPending = true;
            handler.post(rebind);
        }
    }

    protected static void executeBindingsOn(ViewDataBinding binding) {
        if (binding.hasPendingBindings()) binding.executeBindings();
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    /** Tags "layout/name_N" and "binding_N" give slot N; untagged views take their id's slot. */
    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String) {
            String text = (String) tag;
            if (text.startsWith("layout/") || text.startsWith("binding_"))
                index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) bindings[index] = view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
        }
    }
}
