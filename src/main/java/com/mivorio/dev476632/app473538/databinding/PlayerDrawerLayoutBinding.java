/*
 * Holds typed references to a drawer layout's views and passes rebinds on to two ViewStub proxies.
 * No data variables are bound. The constructor lets mapBindings gather ten views into an array:
 * slots 0 and 1 are the two tagged views and slots 2–9 are the ids in sViewsWithIds. It then casts
 * each slot into a final field. A single mDirtyFlags value, read and written under
 * synchronized(this), tracks whether a pass is pending. invalidateAll raises it, executeBindings
 * lowers it, and hasPendingBindings reports it.
 */
package com.mivorio.dev476632.app473538.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.util.SparseIntArray;

import com.mivorio.dev476632.app473538.R;

public final class PlayerDrawerLayoutBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    /**
     * Gives, for each id, the index in the mapBindings result; indices 0 and 1 are missing because
     * those views carry binding tags instead.
     */
    private static final SparseIntArray sViewsWithIds;
    public final ViewStubProxy appBar;
    public final android.widget.ImageView backgroundImage;
    public final android.widget.FrameLayout bannerAdStaticContainer;
    public final android.view.View bannerDivider;
    public final android.view.View bannerScrim;
    public final android.support.v4.widget.Space bannerScrimStart;
    public final android.widget.LinearLayout contentAdLayout;
    public final android.support.v4.widget.DrawerLayout drawerLayout;
    public final android.support.design.widget.CoordinatorLayout mboundView0;
    private long mDirtyFlags;
    public final ViewStubProxy musicControls;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public PlayerDrawerLayoutBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        super(bindingComponent, root, 0);
        // All bits set (-1) means the binding already reads as pending before the constructor
        // finishes.
        this.mDirtyFlags = -1;
        // 10 slots cover indices 0 through 9.
        java.lang.Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBar = new ViewStubProxy((android.view.ViewStub) bindings[3]);
        // Setting containingBinding ties the stub's future child binding to this one.
        this.appBar.containingBinding = this;
        this.backgroundImage = (android.widget.ImageView) bindings[2];
        this.bannerAdStaticContainer = (android.widget.FrameLayout) bindings[8];
        this.bannerDivider = (android.view.View) bindings[7];
        this.bannerScrim = (android.view.View) bindings[6];
        this.bannerScrimStart = (android.support.v4.widget.Space) bindings[5];
        this.contentAdLayout = (android.widget.LinearLayout) bindings[9];
        this.drawerLayout = (android.support.v4.widget.DrawerLayout) bindings[0];
        // The tag was only needed to locate the view during mapBindings, so it is removed.
        this.drawerLayout.setTag(null);
        this.mboundView0 = (android.support.design.widget.CoordinatorLayout) bindings[1];
        this.mboundView0.setTag(null);
        this.musicControls = new ViewStubProxy((android.view.ViewStub) bindings[4]);
        this.musicControls.containingBinding = this;
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final boolean setVariable(int variableId, int fieldId) {
        // With no variables declared, every id falls to default and returns false, meaning unused
        // here.
        switch (variableId) {
            default:
                return false;
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, java.lang.Object object) {
        return true;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // Resetting first means an invalidation raised while the child bindings run is kept
            // for the next pass.
            this.mDirtyFlags = 0;
        }
        // Until its stub inflates, a proxy's binding is null and there is nothing to execute.
        if (this.appBar.binding != null) {
            executeBindingsOn(this.appBar.binding);
        }
        if (this.musicControls.binding != null) {
            executeBindingsOn(this.musicControls.binding);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Marks the binding dirty, so hasPendingBindings() returns true until executeBindings()
            // resets the flags to 0.
            this.mDirtyFlags = 1;
        }
        // Queues a rebind for later instead of binding immediately.
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }
}
