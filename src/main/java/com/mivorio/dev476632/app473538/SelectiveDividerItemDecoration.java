/*
 * Reserves space around RecyclerView rows in getItemOffsets and paints the theme's list divider
 * into it in onDraw, both asking isDividerVisible for each row. Rows whose holder implements
 * Selectable and returns true get a divider on their leading side plus extra padding; the first
 * spaced row and the last row also get edge spacing. Orientation is fixed at construction and
 * decides whether offsets and dividers run vertically or horizontally.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A subclass of {@link RecyclerView.ItemDecoration} that draws the divider
 * (if present) only before rows whose view holder reports itself as selectable.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable mDivider;
    private boolean skipFirst;
    private int dividerSpacing;
    private int padding;

    private int mOrientation;
    private boolean defaultSelectable;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        // The divider is read first; any orientation other than HORIZONTAL or VERTICAL then throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
        // With skipFirst set, the leading edge spacing goes to position 1 instead of 0.
        skipFirst = true;
        // One material_padding value serves as both the edge spacing and the extra gap before a
        // divider.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerSpacing = padding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Holders without Selectable fall back to defaultSelectable, which is false unless set.
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        } else {
            return defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int first = 0;
        int second = 0;
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // A row gets at most one edge spacing: with two items and skipFirst, position 1 takes the
        // leading spacing and not the trailing one.
        if (position == (skipFirst ? 1 : 0)) {
            first = dividerSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            second = dividerSpacing;
        }

        // Vertical, padding 16, divider height 1, ten items: a selectable row at position 1 gets
        // top 1 + 16 + 16 = 33; a selectable last row at 9 gets top 17 and bottom 16; position 0
        // never gets a divider.
        if (position > 0 && isDividerVisible(view, parent)) {
            first += padding;
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, mDivider.getIntrinsicHeight() + first, 0, second);
            } else {
                outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(mDivider.getIntrinsicWidth() + first, 0, second, 0);
            }
        } else {
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, first, 0, second);
            } else {
                outRect.set(first, 0, second, 0);

            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            int size = mDivider.getIntrinsicHeight();
            // Starting at child index 1 means the first attached child never has a divider drawn,
            // even if selectable.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds the translation so dividers follow
                    // animated rows: a child at top 200 with translationY 10.6 gives a divider
                    // bottom of 211 and top of 210 for a 1-pixel divider.
                    final int offset = (int) (0.5f + child.getTranslationY());
                    final int bottom = child.getTop() - params.topMargin + offset;
                    final int top = bottom - size;
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            int size = mDivider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (0.5f + child.getTranslationX());
                    // Horizontal mirror: the divider ends at the child's left edge minus its left
                    // margin.
                    final int right = child.getLeft() - params.leftMargin + offset;
                    final int left = right - size;
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                }
            }
        }
    }
}
