package com.zaldetec.libgdxwallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL thread and its OpenGL ES 2.0, which cannot run here. It sets
 * Gdx.gl and Gdx.gl20 to a GL that draws nothing, sizes the surface once (that creates the
 * application's listener), then draws a frame about every 16 ms until it is finished.
 */
class RenderThread extends Thread {

    private final AndroidGraphics graphics;
    private final int width;
    private final int height;
    private final CountDownLatch created = new CountDownLatch(1);
    private volatile boolean finished;

    RenderThread(AndroidGraphics graphics, int width, int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        setDaemon(true);
    }

    /**
     * A GL that hands out ids, compiles and links every shader, and draws nothing. Its context is
     * current on the thread that made it; elsewhere, as on a device, it hands out id 0.
     */
    static Object gl() {
        AtomicInteger ids = new AtomicInteger();
        Thread current = Thread.currentThread();
        return Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class, GL10.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                        int pname = (Integer) args[1];
                        if (pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS) {
                            ((IntBuffer) args[2]).put(0, 1);
                        }
                    }
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        boolean gives = name.startsWith("glGen") || name.startsWith("glCreate");
                        return gives && Thread.currentThread() == current ? ids.incrementAndGet() : 0;
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == String.class) {
                        return name.equals("glGetString") ? "OpenGL ES 2.0" : "";
                    }
                    return null;
                });
    }

    /** Starts the thread and waits until the surface is sized. */
    void startCreated() throws InterruptedException {
        start();
        created.await();
    }

    void finish() throws InterruptedException {
        finished = true;
        join();
    }

    @Override
    public void run() {
        Object gl = gl();
        Gdx.gl = (GL20) gl;
        Gdx.gl20 = (GL20) gl;
        try {
            graphics.onSurfaceChanged((GL10) gl, width, height);
        } finally {
            created.countDown();
        }
        while (!finished) {
            graphics.onDrawFrame((GL10) gl);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
