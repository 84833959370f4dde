package com.zaldetec.libgdxwallpaper;

/**
 * Runs on the render thread and adds its burst to activeFireworks, so that render draws it until
 * it completes.
 */
class TickTask implements Runnable {

    private final FireworkWallpaper wallpaper;
    private final FireworkWallpaper.ActiveFirework firework;

    TickTask(FireworkWallpaper wallpaper, FireworkWallpaper.ActiveFirework firework) {
        this.wallpaper = wallpaper;
        this.firework = firework;
    }

    @Override
    public void run() {
        wallpaper.activeFireworks.add(firework);
    }
}
