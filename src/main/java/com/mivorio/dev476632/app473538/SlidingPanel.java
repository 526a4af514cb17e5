/*
 * LinearLayout that carries its visibility across instance-state saves and holds a fade animation
 * whose length comes from the duration attribute. When that animation ends, the listener hides the
 * panel with GONE. onSaveInstanceState wraps the parent state in SavedState with the current
 * visibility, and onRestoreInstanceState unwraps it and reapplies it.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Obtain a typed array of attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Duration is in milliseconds as passed to setDuration, defaulting to 300 when the
        // attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // animationListener is set by a field initializer, so it is already non-null when the
        // constructor body runs.
        fadeAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.visibility = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast requires state produced by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public void onAnimationStart(Animation animation)
        {

        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: parent state first, then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState when the parcel is read.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
