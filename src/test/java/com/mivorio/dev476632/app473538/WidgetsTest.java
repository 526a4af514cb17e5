/*
 * Exercises the app's custom views and RecyclerView helpers inside a plain Activity at 1080x1920
 * mdpi, where one dp is one pixel. Holder and Rows form a five-row adapter of 100x20 px views
 * whose holders report themselves selectable, and show() attaches a RecyclerView in a frame of
 * given width and runs the main looper so layout is done before assertions. Each test checks a
 * measured result: column counts, offsets and divider bounds, scrim rectangles, focus, and panel
 * visibility across saved state.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class WidgetsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Every row reports itself selectable, the case the divider test's expected offsets are built
     * for.
     */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View view) {
            super(view);
        }

        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Five fixed rows, each 20 px high, so all of them fit in the 400 px frame and exist as
     * children.
     */
    private static class Rows extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new View(parent.getContext()));
        }

        public void onBindViewHolder(Holder holder, int position) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
        }

        public int getItemCount() {
            return 5;
        }
    }

    /**
     * The frame's height is 400 and its width is the given value, which is what the column grid
     * measures.
     */
    private RecyclerView show(RecyclerView view, int width) {
        view.setAdapter(new Rows());
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void gridPicksTheColumnCountClosestToTheReferenceColumnWidth() {
        // Reference 1080 / 2 gives 540: at 1600 px, 3 columns (533) is closest, and 4 stops the search.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(grid);
        show(view, 1600);
        assertEquals(3, grid.getSpanCount());

        // Replacing the content detaches the list; while detached, computeSpanCount returns the
        // requested count unchanged, here 7.
        activity.setContentView(new View(activity));
        assertEquals(7, grid.computeSpanCount(7));
        // attached again, it searches from its own column count, not from the last result
        show(view, 1600);
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        show(view, 300);
        assertTrue(view.getAdapter() != null);

        // Replacing the content detaches the view, which drops its adapter.
        activity.setContentView(new View(activity));
        assertNull(view.getAdapter());
    }

    @Test
    public void dividerOffsetsSkipTheFirstRowAndPadTheEdges() {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        view.addItemDecoration(decoration);
        show(view, 300);
        // The divider height comes from the theme's listDivider drawable and the padding from the
        // dimen resource, so the expectations follow the resources.
        android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        // Row 0 gets no offset, row 1 gets the divider plus two paddings above, middle rows the
        // divider plus one padding, and the last row also gets one padding below.
        Rect[] expected = {new Rect(), new Rect(0, divider + 2 * padding, 0, 0), new Rect(0, divider + padding, 0, 0),
                new Rect(0, divider + padding, 0, 0), new Rect(0, divider + padding, 0, padding)};
        for (int i = 0; i < 5; i++) {
            Rect offsets = new Rect();
            decoration.getItemOffsets(offsets, view.getChildAt(i), view, null);
            assertEquals("row " + i, expected[i], offsets);
        }
        decoration.onDraw(new Canvas(), view, null);
        // After drawing, the divider's bounds are those of the last divider drawn: the strip just
        // above row 4, across the full width.
        Rect drawn = ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "mDivider")).getBounds();
        assertEquals(new Rect(0, view.getChildAt(4).getTop() - divider, view.getWidth(), view.getChildAt(4).getTop()), drawn);
    }

    @Test
    public void scrimsPaintTheInsetStripsOverTheirChildren() {
        // A half-transparent black paint for the inset strips.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (ViewGroup scrim : Arrays.asList(new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs))) {
            // Before insets arrive the layout skips drawing; applying insets turns drawing on.
            assertTrue(scrim.willNotDraw());
            // Insets are left 10, top 63, right 20 and bottom 126 px.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 63, 20, 126)).build());
            assertTrue(!scrim.willNotDraw());

            scrim.layout(0, 0, 1080, 1920);
            Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
            scrim.draw(canvas);
            ShadowCanvas shadow = shadowOf(canvas);
            // Four strips: top 0 to 63 across the width, bottom 1920 - 126 = 1794 to 1920, and
            // left 0 to 10 and right 1080 - 20 = 1060 to 1080, both between 63 and 1794.
            assertEquals(4, shadow.getRectPaintHistoryCount());
            assertEquals(new RectF(0, 0, 1080, 63), shadow.getDrawnRect(0).rect);
            assertEquals(new RectF(0, 1794, 1080, 1920), shadow.getDrawnRect(1).rect);
            assertEquals(new RectF(0, 63, 10, 1794), shadow.getDrawnRect(2).rect);
            assertEquals(new RectF(1060, 63, 1080, 1794), shadow.getDrawnRect(3).rect);
        }
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // The view reports focus without being focused, and losing window focus does not change
        // that.
        assertTrue(text.isFocused());
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void slidingPanelKeepsItsVisibilityAcrossSavedStateAndHidesWhenTheFadeEnds() {
        // Sets the panel's animation duration to 500.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        panel.setId(7);
        panel.setVisibility(View.INVISIBLE);
        android.util.SparseArray<Parcelable> container = new android.util.SparseArray<>();
        // The saved state is written to a Parcel and read back under the view id 7, so restoring
        // uses a state that survived parceling.
        panel.saveHierarchyState(container);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(container.get(7), 0);
        parcel.setDataPosition(0);
        container.put(7, parcel.readParcelable(SlidingPanel.class.getClassLoader()));

        SlidingPanel restored = new SlidingPanel(activity, attrs);
        restored.setId(7);
        restored.restoreHierarchyState(container);
        assertEquals(View.INVISIBLE, restored.getVisibility());

        // Ending the fade animation hides the panel completely.
        restored.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
