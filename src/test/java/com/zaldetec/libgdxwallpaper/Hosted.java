package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

/** A test that starts the wallpaper through WallpaperHost; its render thread ends with the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    WallpaperHost host;

    /**
     * A theme directory with back.jpg and copies of the named built-in particle files, saved as
     * firework_wallpaper_dir.
     */
    String theme(String... names) throws IOException {
        Path dir = folder.newFolder().toPath();
        Files.copy(Paths.get("src/main/assets/background/default.jpg"), dir.resolve("back.jpg"));
        for (String name : names) {
            Files.copy(Paths.get("src/main/assets/particle", name), dir.resolve(name));
        }
        WallpaperHost.savePreference("firework_wallpaper_dir", dir.toString());
        return dir.toString();
    }

    /**
     * Saves firework_bg_url as the rest of the app would, waits until the render thread has run
     * what that posted, and lets frames pass.
     */
    Image saveBackground(String path) throws InterruptedException {
        WallpaperHost.savePreference("firework_bg_url", path);
        AtomicBoolean posted = new AtomicBoolean();
        Gdx.app.postRunnable(() -> posted.set(true));
        assertTrue(host.runUntil(posted::get, 5000));
        host.run(100);
        return host.background();
    }

    @After
    public void finishRenderThread() throws InterruptedException {
        if (host != null) {
            host.renderThread.finish();
        }
    }
}
