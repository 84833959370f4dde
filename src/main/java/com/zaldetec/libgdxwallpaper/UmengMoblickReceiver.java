package com.zaldetec.libgdxwallpaper;

import android.util.Log;

/**
 * Stand-in for the analytics report that the saved theme directory is gone. The analytics
 * service is not part of this project, so the event is only logged.
 */
public class UmengMoblickReceiver {

    public static void onWallpaperMissing() {
        Log.w("Firework", "onWallpaperMissing: the saved wallpaper directory is gone");
    }
}
