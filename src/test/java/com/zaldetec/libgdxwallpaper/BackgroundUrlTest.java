/*
 * Checks that a firework_bg_url saved while the live wallpaper runs replaces its background,
 * scaled to cover a 1080x1920 screen. It also checks that an empty value is ignored and that a
 * missing file falls back to the theme's back.jpg. Each picture is a real PNG applied through
 * saveBackground.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class BackgroundUrlTest extends Hosted {

    private String picture(int width, int height) throws Exception {
        File file = folder.newFile(width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static void assertCovers(Image background, float width, float height, float x) {
        assertEquals(width, background.getWidth(), 0.5f);
        assertEquals(height, background.getHeight(), 0.5f);
        assertEquals(x, background.getX(), 0.5f);
        assertEquals(0, background.getY(), 0);
    }

    @Test
    public void aPathWrittenWhileRunningBecomesTheCoveringBackground() throws Exception {
        host = WallpaperHost.liveWallpaper(1080, 1920);
        host.run(100);
        Image old = host.background();
        String tall = picture(1000, 2000);
        Image background = saveBackground(tall);
        assertNull(old.getStage());
        assertEquals(0, WallpaperHost.texture(old).getTextureObjectHandle());
        // The render thread's GL hands out nonzero ids only on that thread, so the new texture was
        // made there, while the released old one reads 0.
        assertNotEquals(0, WallpaperHost.texture(background).getTextureObjectHandle());
        assertEquals(tall, WallpaperHost.file(background));
        // The cover scale is max(1080/1000, 1920/2000) = 1.08, giving 1080x2160 at x 0.
        assertCovers(background, 1080, 2160, 0);
    }

    @Test
    public void aWidePictureIsCentredAnEmptyValueIgnoredAndABrokenPathFallsBack() throws Exception {
        String dir = theme();
        host = WallpaperHost.liveWallpaper(1080, 1920);
        String wide = picture(1000, 1000);
        // Here max(1.08, 1.92) = 1.92 gives 1920x1920, centred at (1080 − 1920) / 2 = −420.
        assertCovers(saveBackground(wide), 1920, 1920, -420);
        assertEquals(wide, WallpaperHost.file(saveBackground("")));
        assertEquals(dir + "/back.jpg", WallpaperHost.file(saveBackground(dir + "/missing.png")));
    }
}
