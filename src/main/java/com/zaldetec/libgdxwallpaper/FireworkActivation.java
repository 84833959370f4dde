package com.zaldetec.libgdxwallpaper;

import com.badlogic.gdx.Gdx;

/**
 * Posted for a rocket's flight time. When it runs on the main looper, it hands the burst's
 * TickTask to the render thread.
 */
class FireworkActivation implements Runnable {

    private final TickTask tickTask;

    FireworkActivation(FireworkWallpaper wallpaper, TickTask tickTask) {
        this.tickTask = tickTask;
    }

    @Override
    public void run() {
        Gdx.app.postRunnable(tickTask);
    }
}
