package com.zaldetec.libgdxwallpaper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that starts the wallpaper through WallpaperHost; its render thread ends with the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

    WallpaperHost host;

    @After
    public void finishRenderThread() throws InterruptedException {
        if (host != null) {
            host.renderThread.finish();
        }
    }
}
