package com.zaldetec.libgdxwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host: starts the wallpaper as Android does, runs the main looper in
 * step with the render-thread stand-in, and reads what the screen holds.
 */
class WallpaperHost {

    final FireworkWallpaper wallpaper;
    final ActivityController<MainActivity> controller;
    final RenderThread renderThread;
    /** Flashes seen since the last print. */
    final Set<Image> flashes = new LinkedHashSet<>();

    private WallpaperHost(AndroidGraphics graphics, ActivityController<MainActivity> controller, int width, int height)
            throws InterruptedException {
        this.wallpaper = (FireworkWallpaper) Gdx.app.getApplicationListener();
        this.controller = controller;
        // GLSurfaceView's own GL thread cannot draw here, yet it would run the events that libGDX
        // queues on pause beside the stand-in: it is ended, so that frames come from one thread.
        ShadowGLSurfaceView.reset();
        this.renderThread = new RenderThread(graphics, width, height);
        renderThread.startCreated();
    }

    /** The live wallpaper service, its engine and its surface, as Android starts them. */
    static WallpaperHost liveWallpaper(int width, int height) throws InterruptedException {
        FireworkLiveWallpaper service = Robolectric.setupService(FireworkLiveWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return new WallpaperHost((AndroidGraphics) service.getLiveWallpaper().getGraphics(), null, width, height);
    }

    /** The preview app, set up as Android starts an activity. */
    static WallpaperHost preview(int width, int height) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return new WallpaperHost((AndroidGraphics) controller.get().getGraphics(), controller, width, height);
    }

    /** Runs the main looper by the real time that passes, for the given milliseconds. */
    void run(long millis) throws InterruptedException {
        long start = System.nanoTime();
        long done = 0;
        while (done < millis) {
            Thread.sleep(16);
            long now = (System.nanoTime() - start) / 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            synchronized (wallpaper) {
                for (Image image : images(800)) {
                    // Until its first act, a flash waits at (-1000, -1000), not yet hidden.
                    if (image.isVisible() && image.getX() > -1000) {
                        flashes.add(image);
                    }
                }
            }
        }
    }

    /** Runs until the condition, read under the wallpaper's lock, holds, or the time is up. */
    boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            run(50);
            synchronized (wallpaper) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes a value into the default SharedPreferences, as the rest of the app would. */
    static void savePreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Runs for the given seconds and prints what the screen holds once a second. */
    void show(int seconds) throws InterruptedException {
        for (int second = 1; second <= seconds; second++) {
            run(1000);
            System.out.println("-- " + second + " s");
            synchronized (wallpaper) {
                Image background = background();
                if (background != null && background.getStage() != null) {
                    System.out.printf("background %s %.0fx%.0f at (%.0f, %.0f)%n", file(background),
                            background.getWidth(), background.getHeight(), background.getX(), background.getY());
                }
                for (Image rocket : images(17)) {
                    System.out.printf("rocket %s at (%.0f, %.0f) rotation %.2f%n", file(rocket),
                            rocket.getX(), rocket.getY(), rocket.getRotation());
                }
                for (Image flash : flashes) {
                    System.out.printf("flash at (%.0f, %.0f)%n", flash.getX() + 400, flash.getY() + 400);
                }
                flashes.clear();
                for (FireworkWallpaper.ActiveFirework firework : wallpaper.activeFireworks) {
                    ParticleEmitter emitter = firework.effect.getEmitters().first();
                    System.out.printf("burst at (%.0f, %.0f) emitter %s image %s particles %d%n", emitter.getX(),
                            emitter.getY(), emitter.getName(), file(emitter.getSprites().first().getTexture()),
                            emitter.getActiveCount());
                }
            }
        }
    }

    Stage stage() {
        return field(wallpaper, "stage");
    }

    Image background() {
        return field(wallpaper, "backgroundImage");
    }

    /** The images on the stage of the given width: 17 for rockets, 800 for flashes. */
    List<Image> images(float width) {
        List<Image> images = new ArrayList<>();
        Stage stage = stage();
        if (stage != null) {
            for (Actor actor : stage.getActors()) {
                if (actor instanceof Image && actor.getWidth() == width) {
                    images.add((Image) actor);
                }
            }
        }
        return images;
    }

    static String file(Image image) {
        return file(texture(image));
    }

    static Texture texture(Image image) {
        return ((TextureRegionDrawable) image.getDrawable()).getRegion().getTexture();
    }

    static String file(Texture texture) {
        return ((FileTextureData) texture.getTextureData()).getFileHandle().path();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
