/*
 * Drives the preview activity through pause, resume and finish. It checks that pause clears the
 * stage and bursts, that resume reloads the background and brings rockets back, and that leaving
 * releases kaboomTexture. A second test checks that a saved firework_bg_url is not applied.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;

import java.io.File;

public class PreviewTest extends Hosted {

    private boolean rocketsFly() {
        // A 17-wide image above y 0 counts as a rocket in flight.
        return host.images(17).stream().anyMatch(rocket -> rocket.getY() > 0);
    }

    @Test
    public void pauseClearsTheScreenResumeBringsTheWavesBackAndLeavingDisposes() throws Exception {
        host = WallpaperHost.preview(1080, 1920);
        assertTrue(host.runUntil(this::rocketsFly, 3000));
        Image background = host.background();
        host.controller.pause();
        host.run(500);
        synchronized (host.wallpaper) {
            assertEquals(0, host.stage().getActors().size);
            assertTrue(host.wallpaper.activeFireworks.isEmpty());
        }
        host.controller.resume();
        assertTrue(host.runUntil(() -> host.background().getStage() != null, 1000));
        // The background from before the pause reads handle 0, so resume made a new one instead of
        // reusing it.
        assertEquals(0, WallpaperHost.texture(background).getTextureObjectHandle());
        assertTrue(host.runUntil(this::rocketsFly, 8000));
        host.controller.get().finish();
        host.controller.pause();
        // kaboomTexture reading handle 0 after the finishing pause shows that it was released.
        assertTrue(host.runUntil(() -> host.wallpaper.kaboomTexture.getTextureObjectHandle() == 0, 1000));
    }

    @Test
    public void aNewBackgroundIsNotAppliedInThePreview() throws Exception {
        host = WallpaperHost.preview(1080, 1920);
        host.run(100);
        Image background = saveBackground(new File("src/main/assets/background/default.jpg").getAbsolutePath());
        assertEquals("background/default.jpg", WallpaperHost.file(background));
    }
}
