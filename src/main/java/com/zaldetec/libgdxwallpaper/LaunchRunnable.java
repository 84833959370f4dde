package com.zaldetec.libgdxwallpaper;

/**
 * Launches one rocket of a wave on the main looper, under the wallpaper's lock, which render
 * holds while it flushes pendingLaunches.
 */
class LaunchRunnable implements Runnable {

    private final FireworkWallpaper wallpaper;
    private final int[] position;

    LaunchRunnable(FireworkWallpaper wallpaper, int[] position) {
        this.wallpaper = wallpaper;
        this.position = position;
    }

    @Override
    public void run() {
        synchronized (wallpaper) {
            FireworkWallpaper.launchFirework(wallpaper, position);
        }
    }
}
