/*
 * Robolectric checks of two manifest-declared components. The soundboard receiver must be declared
 * and must leave a PLAY broadcast's action unchanged. Glide's manifest parser must find exactly
 * one module, GlideConfiguration, and that module must set the ARGB_8888 decode format on a
 * builder.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void soundboardReceiverIsRegisteredAndIgnoresBroadcasts() throws Exception {
        // getReceiverInfo throws PackageManager.NameNotFoundException when no such receiver is
        // declared, so this call alone checks the registration.
        context.getPackageManager().getReceiverInfo(new ComponentName(context, SoundboardIntentReceiver.class), 0);
        Intent intent = new Intent("com.mivorio.dev476632.app473538.soundboard.action.PLAY");
        new SoundboardIntentReceiver().onReceive(context, intent);
        assertEquals("com.mivorio.dev476632.app473538.soundboard.action.PLAY", intent.getAction());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndAsksForArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module is expected, so a second Glide module declared in the manifest fails
        // this test.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The builder's decode format is read from its private field by reflection; if Glide has
        // no field by that name, getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
