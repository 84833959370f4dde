/*
 * Checks that after ACTION_SCREEN_OFF no rocket is launched or moves until ACTION_USER_PRESENT. It
 * compares snapshots of rocket heights taken while the main looper is advanced past wave times.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class ScreenStateTest extends Hosted {

    private Map<Image, Float> rocketHeights() throws InterruptedException {
        // The pause lets the render thread draw a few frames before the snapshot.
        Thread.sleep(100);
        Map<Image, Float> heights = new HashMap<>();
        synchronized (host.wallpaper) {
            for (Image rocket : host.images(17)) {
                heights.put(rocket, rocket.getY());
            }
        }
        return heights;
    }

    @Test
    public void afterScreenOffNoRocketLeavesUntilTheUserUnlocks() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        looper.idleFor(Duration.ofMillis(4100));
        Map<Image, Float> frozen = rocketHeights();
        // 6100 ms passes one more wave time, yet the map must stay the same, with no new rockets
        // and no changed heights.
        looper.idleFor(Duration.ofMillis(6100));
        assertEquals(frozen, rocketHeights());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        looper.idleFor(Duration.ofMillis(6100));
        // A rocket missing from the frozen map is compared with −1000, so a newly launched one
        // also counts.
        assertTrue(host.runUntil(() -> host.images(17).stream()
                .anyMatch(rocket -> rocket.getY() != frozen.getOrDefault(rocket, -1000f)), 1000));
    }
}
