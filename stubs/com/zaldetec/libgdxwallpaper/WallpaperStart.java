package com.zaldetec.libgdxwallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: it runs the live wallpaper (wallpaper) or the preview app
 * (preview) under Robolectric and prints what the screen holds once a second. Options, as system
 * properties: seconds, width, height, firework_wallpaper_dir, firework_bg_url.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    static final int SECONDS = Integer.getInteger("seconds", 10);
    static final int WIDTH = Integer.getInteger("width", 1080);
    static final int HEIGHT = Integer.getInteger("height", 1920);

    @Before
    public void savePreferences() {
        ShadowLog.stream = System.out;
        for (String key : new String[]{"firework_wallpaper_dir", "firework_bg_url"}) {
            if (System.getProperty(key) != null) {
                WallpaperHost.savePreference(key, System.getProperty(key));
            }
        }
    }

    @Test
    public void wallpaper() throws InterruptedException {
        WallpaperHost host = WallpaperHost.liveWallpaper(WIDTH, HEIGHT);
        host.show(SECONDS);
        host.renderThread.finish();
    }

    @Test
    public void preview() throws InterruptedException {
        WallpaperHost host = WallpaperHost.preview(WIDTH, HEIGHT);
        host.show(SECONDS);
        System.out.println("== pause");
        host.controller.pause();
        host.show(2);
        System.out.println("== resume");
        host.controller.resume();
        host.show(SECONDS);
        System.out.println("== leave");
        host.controller.get().finish();
        host.controller.pause();
        host.renderThread.finish();
    }
}
