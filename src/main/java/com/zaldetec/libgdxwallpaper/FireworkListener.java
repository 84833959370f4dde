package com.zaldetec.libgdxwallpaper;

/**
 * Set on a FireworkWallpaper by the preview app; with it, a new firework_bg_url is not applied
 * in the preview.
 */
public interface FireworkListener {
}
