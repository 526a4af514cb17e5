package com.mivorio.dev476632.app473538;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class AppResources {
    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
