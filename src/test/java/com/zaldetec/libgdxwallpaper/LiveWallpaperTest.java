/*
 * Checks rocket flights and burst placement on a 1080x1920 live wallpaper. The first test watches
 * live frames and matches each burst to a flash centre. The others finish the render thread first,
 * so they read the stage, pendingLaunches or the result of a render() they call themselves.
 * Flashes are the 800-wide images and rockets the 17-wide ones.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiveWallpaperTest extends Hosted {

    @Test
    public void rocketsFlyTiltedToTargetsInTheUpperHalfAndBurstThere() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        Set<List<Float>> targets = new HashSet<>();
        boolean[] tilted = new boolean[1];
        assertTrue(host.runUntil(() -> {
            for (Image flash : host.images(800)) {
                if (flash.getX() > -1000) {
                    // Adding 400, half the flash's width, gives the point the flash marks; flashes
                    // still parked at −1000 are skipped.
                    targets.add(List.of(flash.getX() + 400, flash.getY() + 400));
                }
            }
            for (Image rocket : host.images(17)) {
                tilted[0] |= rocket.getY() > 0 && rocket.getRotation() != 0;
            }
            return !host.wallpaper.activeFireworks.isEmpty();
        }, 5000));
        FireworkWallpaper.ActiveFirework burst;
        synchronized (host.wallpaper) {
            Image background = host.background();
            assertTrue(background.getX() <= 0 && background.getY() <= 0);
            assertTrue(background.getRight() >= 1080 && background.getTop() >= 1920);
            burst = host.wallpaper.activeFireworks.get(0);
            ParticleEmitter emitter = burst.effect.getEmitters().first();
            assertTrue(targets.contains(List.of(emitter.getX(), emitter.getY())));
            // 960 is half of 1920, so the burst lies in the upper half.
            assertTrue(emitter.getY() >= 960);
        }
        assertTrue(tilted[0]);
        assertTrue(host.runUntil(() -> !host.wallpaper.activeFireworks.contains(burst), 4000));
    }

    @Test
    public void aRocketTiltsTowardItsTargetAndFlashesThereAfterItsFlightTime() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        // With the render thread finished, the actors keep the actions that launchFirework gave
        // them.
        host.renderThread.finish();
        FireworkWallpaper.launchFirework(host.wallpaper, new int[]{840, 400});
        Array<Actor> actors = host.stage().getActors();
        Actor rocket = actors.get(actors.size - 2);
        // The expected numbers fit a path 300 across, 400 up and 500 long: its tilt is
        // atan(300/400) = 36.87°, so 360 − 36.87 = 323.13, and at 700 per second the flight takes
        // 500/700 ≈ 0.714 s.
        assertEquals(323.13f, rocket.getRotation(), 0.01f);
        SequenceAction flight = (SequenceAction) rocket.getActions().first();
        assertEquals(500 / 700f, ((MoveToAction) flight.getActions().get(3)).getDuration(), 1e-5f);
        SequenceAction flash = (SequenceAction) actors.peek().getActions().get(1);
        MoveToAction flashPosition = (MoveToAction) flash.getActions().first();
        // 440 and 0 are the target (840, 400) less 400, half the 800 flash size, which centres the
        // flash on the target.
        assertEquals(440, flashPosition.getX(), 0);
        assertEquals(0, flashPosition.getY(), 0);
        // The flash waits exactly the flight time, so it shows when the rocket arrives.
        assertEquals(500 / 700f, ((DelayAction) flash.getActions().get(1)).getDuration(), 1e-5f);
    }

    @Test
    public void eachWaveHasSixOrSevenTargetsInTheUpperHalfBalancedLeftAndRight() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        host.renderThread.finish();
        // Nothing flushes this list now, so each wave's launches collect here, and each entry's
        // position field is read by reflection.
        List<?> launches = host.wallpaper.pendingLaunches;
        // 4100 ms reaches the first wave, and each later 6000 ms step reaches the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        for (int wave = 0; wave < 20; wave++) {
            assertTrue(launches.size() == 6 || launches.size() == 7);
            // A target at the centre, 540, mirrors onto itself and may count for either side.
            int left = 0;
            int right = 0;
            for (Object launch : launches) {
                int[] position = WallpaperHost.field(launch, "position");
                assertTrue(position[1] >= 960 && position[1] < 1800);
                left += position[0] < 540 ? 1 : 0;
                right += position[0] > 540 ? 1 : 0;
            }
            // (n + 1) / 2 is 4 for seven targets and 3 for six, so neither side takes more than
            // half, rounded up.
            assertTrue(left <= (launches.size() + 1) / 2 && right <= (launches.size() + 1) / 2);
            launches.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        }
    }

    @Test
    public void targetsFromThreeQuartersOfTheHeightUpTakeTheHighEffect() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        host.renderThread.finish();
        // 1440 is three quarters of 1920, the lowest target that takes high_fire.
        assertEquals("high_fire", effectFor(1440));
        assertEquals("low_fire", effectFor(1439));
    }

    private String effectFor(int y) {
        FireworkWallpaper.launchFirework(host.wallpaper, new int[]{300, y});
        host.wallpaper.render();
        return host.wallpaper.particleEffect.getEmitters().first().getName();
    }
}
