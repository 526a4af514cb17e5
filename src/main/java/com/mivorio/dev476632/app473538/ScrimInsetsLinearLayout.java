/*
 * Paints the insetForeground drawable over the areas covered by system window insets: full-width
 * bands at top and bottom, then left and right bands between them. fitSystemWindows stores the
 * insets and turns drawing on when a drawable exists; draw then paints the bands after the
 * children, so the scrim sits over the linear content.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();
	private Rect systemInsets;
	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsLinearLayout(Context c, AttributeSet attrs)
	{
		super(c, attrs);

		initAttributes(c, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context c, AttributeSet attrs, int defStyleAttr)
	{
		super(c, attrs, defStyleAttr);

		initAttributes(c, attrs, defStyleAttr);
	}

	private void initAttributes(Context c, AttributeSet attrs, int defStyleAttr)
	{
		TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

		if (a == null) return;

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if ((systemInsets != null) && (scrimDrawable != null))
		{
			int i = canvas.save();
			// Shifting by the scroll offset keeps the bands on the visible area; restoreToCount
			// undoes the shift.
			canvas.translate(getScrollX(), getScrollY());
			// For a 1080 by 1920 view with top inset 63 and bottom 126, the bands span y 0 to 63
			// and 1794 to 1920; zero side insets give empty side bands.
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(i);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Copied, not kept by reference; without super and with true returned, the insets are
		// consumed rather than turned into padding.
		this.systemInsets = new Rect(insets);
		setWillNotDraw(this.scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (this.scrimDrawable != null) this.scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null) this.scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback callback)
	{
		this.insetsCallback = callback;
	}
}
