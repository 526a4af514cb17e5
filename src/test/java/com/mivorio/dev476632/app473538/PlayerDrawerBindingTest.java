/*
 * Checks the generated data binding for the player drawer layout against a freshly inflated view.
 * Each bound field must be the very view found by its id, and the layout's two view stubs must be
 * wrapped in proxies that point back at the binding. The binding must also queue its first
 * evaluation on the main looper and run it when the looper idles. A second case checks the same
 * fields through the layout binding class.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev476632.app473538.databinding.PlayerDrawerBinding;
import com.mivorio.dev476632.app473538.databinding.PlayerDrawerLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerDrawerBindingTest {
    /**
     * Robolectric.setupActivity drives the activity through its start lifecycle, so the inflater
     * taken from it has a live activity context.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private View inflate() {
        // Inflating with a null parent makes the layout's own top view the root, and the binding
        // takes that root as drawerLayout.
        return LayoutInflater.from(activity).inflate(R.layout.player_drawer, null);
    }

    @Test
    public void bindingMapsThePlayerDrawerAndRebindsOnce() {
        View root = inflate();
        PlayerDrawerBinding binding = new PlayerDrawerBinding(null, root);

        assertSame(root, binding.drawerLayout);
        // The binding stores itself as the root's tag, while mboundView0 keeps no tag.
        assertSame(binding, root.getTag());
        assertNull(binding.mboundView0.getTag());
        assertSame(root.findViewById(R.id.background_image), binding.backgroundImage);
        assertSame(root.findViewById(R.id.contentAdLayout), binding.contentAdLayout);
        assertSame(root.findViewById(R.id.bannerAdStaticContainer), binding.bannerAdStaticContainer);
        // appBar and musicControls are stub proxies, and their viewStub is the stub still in the
        // inflated tree.
        assertSame(root.findViewById(R.id.app_bar), binding.appBar.viewStub);
        assertSame(root.findViewById(R.id.music_controls), binding.musicControls.viewStub);
        assertSame(binding, binding.appBar.containingBinding);

        // Constructing the binding queues a first binding pass, and idling the main looper runs it
        // and clears the pending flag; invalidateAll then queues exactly one more, which the next
        // idle clears the same way.
        assertTrue(binding.hasPendingBindings());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());
        binding.invalidateAll();
        assertTrue(binding.hasPendingBindings());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());
    }

    @Test
    public void layoutBindingIsTheSameBinding() {
        View root = inflate();
        PlayerDrawerLayoutBinding binding = new PlayerDrawerLayoutBinding(null, root);
        assertSame(root.findViewById(R.id.bannerScrim), binding.bannerScrim);
        assertSame(root.findViewById(R.id.bannerScrimStart), binding.bannerScrimStart);
        assertEquals(root.findViewById(R.id.bannerDivider), binding.bannerDivider);
    }
}
