package com.zaldetec.libgdxwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

/**
 * The live wallpaper service that Android starts. It renders a FireworkWallpaper on the theme
 * directory saved under firework_wallpaper_dir, or on the built-in art when none is saved.
 */
public class FireworkLiveWallpaper extends AndroidLiveWallpaperService {

    final ScreenState screenState = new ScreenState();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenState, filter);
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        String dir = PreferenceManager.getDefaultSharedPreferences(this).getString("firework_wallpaper_dir", null);
        FireworkWallpaper wallpaper = new FireworkWallpaper(this, dir);
        wallpaper.screenState = screenState;
        initialize(wallpaper);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenState);
        super.onDestroy();
    }

    /**
     * Lock-screen state: backgroundOnly is set from the moment the screen goes off until the
     * user unlocks.
     */
    public static class ScreenState extends BroadcastReceiver {
        volatile boolean backgroundOnly;

        @Override
        public void onReceive(Context context, Intent intent) {
            backgroundOnly = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        }
    }
}
