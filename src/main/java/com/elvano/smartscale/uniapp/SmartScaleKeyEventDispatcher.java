/*
 * Routes a window's key events to one module's scanner by swapping the Activity's window callback
 * for a dynamic proxy. attach and detach post their work to the UI thread, where the synchronized
 * install and uninstall keep the module, the activity and both callbacks in static fields. The
 * proxy passes each key event to dispatch first and forwards every other call to the original
 * callback.
 */
package com.elvano.smartscale.uniapp;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public final class SmartScaleKeyEventDispatcher {
    private static volatile SmartScaleHardwareModule activeModule;
    private static volatile Activity installedActivity;
    private static volatile Window.Callback originalCallback;
    private static volatile Window.Callback installedCallback;

    private SmartScaleKeyEventDispatcher() {}

    static void attach(Activity activity, SmartScaleHardwareModule module) {
        // Throws at once, so setScannerCaptureEnabled can report the error.
        if (activity == null) throw new IllegalArgumentException("Current Activity is unavailable");
        activity.runOnUiThread(() -> install(activity, module));
    }

    static void detach(SmartScaleHardwareModule module) {
        Activity activity = installedActivity;
        // Without an installed activity, only the module reference is cleared, and only if it is
        // this module.
        if (activity != null) activity.runOnUiThread(() -> uninstall(module));
        else if (activeModule == module) activeModule = null;
    }

    public static boolean dispatch(KeyEvent event) {
        SmartScaleHardwareModule module = activeModule;
        return module != null && module.dispatchScannerKeyEvent(event);
    }

    private static synchronized void install(Activity activity, SmartScaleHardwareModule module) {
        // Any earlier hook is removed whoever owns it, so only one proxy is ever installed.
        uninstall(null);
        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        Window.Callback proxy = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[] { Window.Callback.class },
                (target, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent")
                            && args != null && args.length == 1
                            && dispatch((KeyEvent) args[0])) return true;
                    try { return method.invoke(original, args); }
                    catch (InvocationTargetException error) { throw error.getCause(); }
                });
        activeModule = module; installedActivity = activity; originalCallback = original;
        // Focusing the decor view lets key events reach the window.
        installedCallback = proxy; window.setCallback(proxy); window.getDecorView().setFocusableInTouchMode(true);
        window.getDecorView().requestFocus();
    }

    private static synchronized void uninstall(SmartScaleHardwareModule expected) {
        if (expected != null && activeModule != expected) return;
        Activity activity = installedActivity;
        // Restores the original only while the proxy is still in place, so a callback set later by
        // other code is left alone.
        if (activity != null && activity.getWindow().getCallback() == installedCallback) {
            activity.getWindow().setCallback(originalCallback);
        }
        activeModule = null; installedActivity = null; originalCallback = null; installedCallback = null;
    }
}
