package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL, whose native implementation cannot run here. getEGL() answers
 * eglChooseConfig with one config, and true wherever a boolean is asked, so that libGDX finds
 * OpenGL ES 2.0.
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("eglChooseConfig")) {
                        ((int[]) args[4])[0] = 1;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    public abstract GL getGL();
}
