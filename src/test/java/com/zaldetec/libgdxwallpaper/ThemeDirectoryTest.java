/*
 * Runs the live wallpaper on theme directories saved as firework_wallpaper_dir. A full directory's
 * files must be the ones drawn, and one without kaboom.png must launch nothing. A path that no
 * longer exists must be logged as onWallpaperMissing and leave the stage unset without stopping
 * the render thread.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class ThemeDirectoryTest extends Hosted {

    @Test
    public void theDirectorysBackgroundBundlesAndBurstsAreDrawn() throws Exception {
        String dir = theme("bundle1.png", "bundle2.png", "kaboom.png", "b1.png", "b2.png", "b3.png", "b4.png", "b5.png");
        for (String effect : new String[]{"high_fire", "low_fire"}) {
            String text = Files.readString(Paths.get("src/main/assets/particle", effect + ".p"));
            // Renaming the emitters to theme_… in the copied .p files lets the test tell the
            // directory's effects from the built-in ones.
            Files.writeString(Paths.get(dir, effect + ".p"), text.replace(effect, "theme_" + effect));
        }
        host = WallpaperHost.liveWallpaper(1080, 1920);
        assertTrue(host.runUntil(() -> !host.wallpaper.activeFireworks.isEmpty(), 5000));
        synchronized (host.wallpaper) {
            assertEquals(dir + "/back.jpg", WallpaperHost.file(host.background()));
            for (Image rocket : host.images(17)) {
                // Each rocket must use bundle2.png, even though bundle1.png is also present.
                assertEquals(dir + "/bundle2.png", WallpaperHost.file(rocket));
            }
            ParticleEmitter emitter = host.wallpaper.activeFireworks.get(0).effect.getEmitters().first();
            assertTrue(emitter.getName().startsWith("theme_"));
            // The sprite must come from one of the copied b1 to b5 images.
            assertTrue(WallpaperHost.file(emitter.getSprites().first().getTexture()).startsWith(dir + "/b"));
        }
    }

    @Test
    public void aDirectoryWithoutKaboomLaunchesNoRocket() throws Exception {
        theme("bundle1.png");
        host = WallpaperHost.liveWallpaper(1080, 1920);
        host.renderThread.finish();
        // The render thread is stopped, so any launch from the first wave would stay in
        // pendingLaunches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertTrue(host.wallpaper.pendingLaunches.isEmpty());
        assertTrue(host.images(17).isEmpty());
    }

    @Test
    public void aDirectoryThatIsGoneIsReportedAndOnlyTheScreenIsCleared() throws Exception {
        WallpaperHost.savePreference("firework_wallpaper_dir", new File(folder.getRoot(), "gone").getPath());
        host = WallpaperHost.liveWallpaper(1080, 1920);
        host.run(300);
        assertTrue(ShadowLog.getLogsForTag("Firework").stream().anyMatch(log -> log.msg.startsWith("onWallpaperMissing")));
        assertNull(host.stage());
        // pause and resume are called on the test thread while the render thread keeps drawing;
        // the thread staying alive shows that no frame threw.
        host.wallpaper.pause();
        host.wallpaper.resume();
        host.run(100);
        assertTrue(host.renderThread.isAlive());
    }
}
