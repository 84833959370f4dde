package com.zaldetec.libgdxwallpaper;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.badlogic.gdx.backends.android.AndroidApplication;

/**
 * The preview app: the same wallpaper as the live wallpaper service, in an activity.
 */
public class MainActivity extends AndroidApplication implements FireworkListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dir = PreferenceManager.getDefaultSharedPreferences(this).getString("firework_wallpaper_dir", null);
        FireworkWallpaper wallpaper = new FireworkWallpaper(this, dir);
        wallpaper.setListener(this);
        initialize(wallpaper);
    }
}
