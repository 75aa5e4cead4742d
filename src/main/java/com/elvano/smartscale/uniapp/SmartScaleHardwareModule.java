/*
 * Bridges uni-app JavaScript calls to a scale hardware SDK adapter for serial weighing, cameras,
 * printers and a barcode scanner, and answers each call with a result envelope. Most methods queue
 * their work on a single-thread executor owned by the module, so the calls run one at a time in
 * arrival order, off the UI thread, and any exception becomes an error envelope instead of
 * escaping. A single adapter is shared by every module instance through a static field; sdk()
 * creates it lazily under a lock, and release() drops it. Events reach JavaScript only through the
 * callback kept by subscribe, so subscribe must run before any events can arrive. The camera
 * preview is a native PreviewView laid over the page at bounds the script supplies, and it is
 * tracked in static fields that the static preview entry points also use.
 */
package com.elvano.smartscale.uniapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SmartScaleHardwareModule extends UniModule {
    /**
     * Created by sdk() and cleared by release(), so releasing through one module affects every
     * module that shares the adapter.
     */
    private static volatile SmartScaleSdkAdapter sharedSdk;
    /**
     * The module that last subscribed or opened a preview; the static preview paths emit their
     * camera events through it, and the permission poll stops once it is null.
     */
    private static volatile SmartScaleHardwareModule activeModule;

    private static final Object SDK_LOCK = new Object();
    /**
     * Set by openCameraPreview and read later on the UI thread, where the preview view is actually
     * built; cleared by removeInlinePreview.
     */
    private static volatile String pendingCameraId;
    private static volatile JSONObject pendingCameraBounds;
    private static volatile PreviewView previewView;
    private static volatile PreviewLifecycleOwner previewLifecycle;
    private static volatile Activity previewActivity;
    /**
     * Runs the delayed camera-permission checks on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int CAMERA_PERMISSION_REQUEST = 41;
    /**
     * Tasks from this module run one at a time, in the order they were submitted; onDestroy shuts
     * it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile UniJSCallback eventCallback;
    private volatile SmartScaleSdkAdapter listenersAdapter;
    private volatile boolean scannerCaptureEnabled;
    /**
     * Once set, sdk() throws, so every later call on this module answers with an SDK_ERROR
     * envelope.
     */
    private volatile boolean released;

    @UniJSMethod(uiThread = false)
    public void subscribe(JSONObject ignored, final UniJSCallback callback) {
        // The callback is stored before the worker task runs, so events emitted while the
        // listeners are being registered already reach it.
        eventCallback = callback;
        activeModule = this;
        worker.execute(() -> {
            try {
                registerSdkListeners();
                // invokeAndKeepAlive keeps the callback usable for the later events sent through
                // emit; the plain invoke used on failure is a one-shot answer.
                callback.invokeAndKeepAlive(ResultEnvelope.ok(new JSONObject()));
            } catch (Exception error) {
                callback.invoke(errorEnvelope(error));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void listSerialEndpoints(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().listSerialEndpoints());
    }

    @UniJSMethod(uiThread = false)
    public void openSerial(JSONObject config, final UniJSCallback callback) {
        final JSONObject requested = config == null ? new JSONObject() : config;
        // retried=false allows at most one USB permission request followed by one retry.
        worker.execute(() -> openSerialAttempt(requested, callback, false));
    }

    @UniJSMethod(uiThread = false)
    public void requestUsbSerialPermission(JSONObject params, final UniJSCallback callback) {
        // A null params object yields an empty endpointId, which requestUsbPermission rejects with
        // ENDPOINT_ID_REQUIRED; a null completion sends the permission result straight to the
        // script.
        worker.execute(() -> requestUsbPermission(params == null ? "" : params.optString("endpointId"), callback, null));
    }

    @UniJSMethod(uiThread = false)
    public void closeSerial(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().closeSerial());
    }

    @UniJSMethod(uiThread = false)
    public void getSerialState(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().getSerialState());
    }

    @UniJSMethod(uiThread = false)
    public void sendHexCommand(JSONObject params, UniJSCallback callback) {
        execute(callback, () -> sdk().sendHexCommand(params == null ? "" : params.optString("command")));
    }

    @UniJSMethod(uiThread = false)
    public void zero(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().zero());
    }

    @UniJSMethod(uiThread = false)
    public void tare(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().tare());
    }

    @UniJSMethod(uiThread = false)
    public void listCameras(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().listCameras());
    }

    @UniJSMethod(uiThread = true)
    public void openCameraPreview(JSONObject params, UniJSCallback callback) {
        try {
            String cameraId = params == null ? "" : params.optString("cameraId");
            if (cameraId.isEmpty()) {
                callback.invoke(ResultEnvelope.error("CAMERA_ID_REQUIRED", "请选择摄像头"));
                return;
            }
            JSONObject bounds = params.optJSONObject("bounds");
            if (!hasValidBounds(bounds)) {
                callback.invoke(ResultEnvelope.error("CAMERA_PREVIEW_BOUNDS_REQUIRED", "无法定位预览框"));
                return;
            }
            // Kept in static fields because startInlinePreview and startNativePreview run later
            // and have no access to params.
            pendingCameraId = cameraId;
            pendingCameraBounds = bounds;
            activeModule = this;
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            // Validate SDK availability only; PreviewView preparation itself is native UI work.
            sdk();
            activity.runOnUiThread(() -> prepareInlinePreview(activity));
            // OPENING answers the call straight away; PREVIEWING or ERROR follow later as
            // cameraState events from emitCameraResult or reportNativePreviewError.
            JSONObject opening = cameraState("OPENING", "", "");
            emit("cameraState", opening); callback.invoke(ResultEnvelope.ok(opening));
        } catch (Exception error) {
            callback.invoke(errorEnvelope(error));
        }
    }

    @UniJSMethod(uiThread = true)
    public void updateCameraPreviewBounds(JSONObject params, UniJSCallback callback) {
        JSONObject bounds = params == null ? null : params.optJSONObject("bounds");
        if (!hasValidBounds(bounds)) {
            callback.invoke(ResultEnvelope.error("CAMERA_PREVIEW_BOUNDS_REQUIRED", "无法定位预览框"));
            return;
        }
        // Each static field is read once, so the null check and the posted lambda both use the
        // same view and activity.
        PreviewView current = previewView;
        Activity activity = previewActivity;
        if (activity == null) {
            callback.invoke(ResultEnvelope.error("CAMERA_PREVIEW_NOT_OPEN", "当前没有正在运行的预览"));
            return;
        }
        // If the view has not been built yet because permission is still pending,
        // startInlinePreview picks up these newer bounds.
        pendingCameraBounds = bounds;
        activity.runOnUiThread(() -> {
            if (current != null) current.setLayoutParams(boundsLayoutParams(activity, bounds));
            try { callback.invoke(ResultEnvelope.ok(sdk().getCameraState())); } catch (Exception error) { callback.invoke(errorEnvelope(error)); }
        });
    }

    @UniJSMethod(uiThread = false)
    public void stopCameraPreview(JSONObject ignored, UniJSCallback callback) {
        // Stops the SDK preview before removing the view, then emits the stop result as a camera
        // event and also returns it to the caller.
        execute(callback, () -> { Object result = sdk().stopPreview(); removeInlinePreview(); emitCameraResult(ResultEnvelope.fromSdk(result)); return result; });
    }

    @UniJSMethod(uiThread = false)
    public void getCameraState(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().getCameraState());
    }

    @UniJSMethod(uiThread = false)
    public void capturePhoto(JSONObject params, final UniJSCallback callback) {
        final boolean includeBase64 = params != null && params.optBoolean("includeBase64", false);
        worker.execute(() -> {
            try {
                // The SDK answers asynchronously: the script receives the envelope when the
                // adapter's result consumer fires, not when the worker task ends.
                sdk().capturePhoto(includeBase64, result -> callback.invoke(ResultEnvelope.fromSdk(result)));
            } catch (Exception error) {
                callback.invoke(errorEnvelope(error));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void capturePhotoStandalone(JSONObject params, final UniJSCallback callback) {
        final boolean includeBase64 = params != null && params.optBoolean("includeBase64", false);
        String requestedCameraId = params == null ? "" : params.optString("cameraId", "");
        // An empty cameraId is passed as null, which leaves the choice of camera to the adapter.
        final String cameraId = requestedCameraId.isEmpty() ? null : requestedCameraId;
        worker.execute(() -> {
            try {
                sdk().capturePhotoStandalone(cameraId, includeBase64, result -> callback.invoke(ResultEnvelope.fromSdk(result)));
            } catch (Exception error) {
                callback.invoke(errorEnvelope(error));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void listPrinters(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().listPrinters());
    }

    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject params, UniJSCallback callback) {
        worker.execute(() -> {
            try {
                // Once the connect result has been sent, the printer state is pushed as a
                // printerState event; a failure while reading that state is dropped so it cannot
                // affect the answer already given.
                sdk().connectPrinter(params.optString("deviceId"), result -> {
                    callback.invoke(ResultEnvelope.fromSdk(result));
                    try {
                        emitState("printerState", sdk().getPrinterState());
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception error) {
                callback.invoke(errorEnvelope(error));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void disconnectPrinter(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> {
            Object result = sdk().disconnectPrinter();
            // Listeners see the new printer state without having to poll for it.
            emitState("printerState", sdk().getPrinterState());
            return result;
        });
    }

    @UniJSMethod(uiThread = false)
    public void printTestPage(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().printTestPage());
    }

    @UniJSMethod(uiThread = false)
    public void getPrinterState(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().getPrinterState());
    }

    @UniJSMethod(uiThread = true)
    public void setScannerCaptureEnabled(JSONObject params, UniJSCallback callback) {
        // Capture is disabled if params is missing or has no enabled field.
        scannerCaptureEnabled = params != null && params.optBoolean("enabled");
        try {
            // attach hooks the window's key events; detach removes the hook only while this module
            // is the active one.
            if (scannerCaptureEnabled) SmartScaleKeyEventDispatcher.attach(
                    (Activity) mUniSDKInstance.getContext(), this);
            else SmartScaleKeyEventDispatcher.detach(this);
            callback.invoke(ResultEnvelope.ok(new JSONObject()));
        } catch (Exception error) { callback.invoke(errorEnvelope(error)); }
    }

    @UniJSMethod(uiThread = false)
    public void resetScanner(JSONObject ignored, UniJSCallback callback) {
        execute(callback, () -> sdk().resetScanner());
    }

    @UniJSMethod(uiThread = false)
    public void listScannerDevices(JSONObject ignored, final UniJSCallback callback) {
        // With no callback there is nothing to answer, so no work is queued.
        if (callback == null) return;
        worker.execute(() -> {
            try { callback.invoke(ResultEnvelope.scannerDevices(sdk().listScannerDevices())); }
            catch (Exception error) { callback.invoke(errorEnvelope(error)); }
        });
    }

    @UniJSMethod(uiThread = false)
    public void release(JSONObject ignored, UniJSCallback callback) {
        // A second release answers ok without touching the adapter.
        if (released) { callback.invoke(ResultEnvelope.ok(new JSONObject())); return; }
        // Set before the task is queued, so calls from now on fail in sdk(); the queued task never
        // calls sdk(), so it still runs.
        released = true;
        // Clearing the adapter under SDK_LOCK means the next sdk() call from any module builds a
        // new one.
        execute(callback, () -> { SmartScaleKeyEventDispatcher.detach(this); synchronized (SDK_LOCK) { if (sharedSdk != null) sharedSdk.release(); sharedSdk = null; } return new JSONObject(); });
    }

    /**
     * Called by the key-event dispatcher for each key event; returning true consumes the event.
     */
    boolean dispatchScannerKeyEvent(KeyEvent event) {
        if (!scannerCaptureEnabled || event == null) return false;
        // Only a Boolean true counts as handled; any exception, including the one thrown after
        // release, lets the key pass through.
        try { Object handled = sdk().handleKeyEvent(event); return handled instanceof Boolean && (Boolean) handled; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Requires openCameraPreview to have set pendingCameraId and an adapter to exist already; it
     * never creates the adapter itself.
     */
    static void startNativePreview(Object target, Object lifecycleOwner, Consumer<JSONObject> callback) throws Exception {
        String cameraId = pendingCameraId;
        if (cameraId == null || cameraId.isEmpty()) throw new IllegalStateException("No pending camera selection");
        if (sharedSdk == null) throw new IllegalStateException("SDK is not initialized");
        sharedSdk.startPreview(cameraId, target, lifecycleOwner, result -> {
            JSONObject envelope = ResultEnvelope.fromSdk(result);
            // Each preview result is emitted as a cameraState event to the active module and then
            // handed to the caller's consumer.
            SmartScaleHardwareModule module = activeModule; if (module != null) module.emitCameraResult(envelope); callback.accept(envelope);
        });
    }

    static void stopNativePreview() {
        try {
            // With no adapter it returns without removing the view; any exception is swallowed.
            if (sharedSdk == null) return;
            JSONObject envelope = ResultEnvelope.fromSdk(sharedSdk.stopPreview());
            SmartScaleHardwareModule module = activeModule; if (module != null) module.emitCameraResult(envelope);
            removeInlinePreview();
        } catch (Exception ignored) {}
    }

    static void reportNativePreviewError(String code, String message) {
        SmartScaleHardwareModule module = activeModule; if (module != null) module.emit("cameraState", cameraState("ERROR", code, message));
    }

    /**
     * Double-checked lazy creation: a fast unlocked read of the volatile field, then a second
     * check under SDK_LOCK, so concurrent first calls build only one adapter, using the context of
     * the module that gets there first.
     */
    private SmartScaleSdkAdapter sdk() throws Exception {
        if (released) throw new IllegalStateException("Module has been released");
        if (sharedSdk == null) synchronized (SDK_LOCK) {
            if (sharedSdk == null) sharedSdk = new SmartScaleSdkAdapter(mUniSDKInstance.getContext());
        }
        return sharedSdk;
    }

    private void registerSdkListeners() throws Exception {
        SmartScaleSdkAdapter sdk = sdk();
        if (listenersAdapter == sdk) {
            return;
        }
        // Each listener is set by the name of its setter. If one of them throws, or another module's
        // release has made a new adapter since, the next subscribe registers all of them again.
        sdk.setListener("setRawDataListener", data -> emit("serialRaw", data));
        sdk.setListener("setWeightListener", data -> emit("weight", data));
        sdk.setListener("setSerialStateListener", data -> emit("serialState", data));
        sdk.setListener("setBarcodeListener", data -> emit("barcode", data));
        sdk.setListener("setScannerDevicesChangedListener",
                data -> emit("scannerDevicesChanged", data));
        listenersAdapter = sdk;
    }

    private void openSerialAttempt(
            final JSONObject config, final UniJSCallback callback, final boolean retried) {
        try {
            Object result = sdk().openSerial(config);
            // Retries only once, only for USB_SERIAL, and only when the code is
            // USB_PERMISSION_REQUIRED. For example, a first open returns that code, permission is
            // granted, and the retried open's result goes to the script whatever it is; if
            // permission is refused, the permission envelope goes to the script instead.
            if (!retried
                    && "USB_SERIAL".equals(config.optString("transport"))
                    && ResultEnvelope.hasCode(result, "USB_PERMISSION_REQUIRED")) {
                requestUsbPermission(config.optString("endpointId"), callback, permission -> {
                    if (ResultEnvelope.isOk(permission)) {
                        // The retry runs inside the adapter's permission callback and passes
                        // retried=true, which rules out a second request.
                        openSerialAttempt(config, callback, true);
                    } else {
                        callback.invoke(ResultEnvelope.fromSdk(permission));
                    }
                });
                // The answer will come from the permission path, so returning here keeps the
                // callback from being invoked twice.
                return;
            }
            callback.invoke(ResultEnvelope.fromSdk(result));
        } catch (Exception error) {
            callback.invoke(errorEnvelope(error));
        }
    }

    private void requestUsbPermission(
            String endpointId, final UniJSCallback callback, final Consumer<Object> completion) {
        if (endpointId == null || endpointId.isEmpty()) {
            callback.invoke(
                    ResultEnvelope.error(
                            "ENDPOINT_ID_REQUIRED", "USB serial endpointId is required"));
            return;
        }
        try {
            sdk().requestUsbSerialPermission(
                    endpointId,
                    result -> {
                        if (completion != null) {
                            completion.accept(result);
                            return;
                        }
                        callback.invoke(ResultEnvelope.fromSdk(result));
                    });
        } catch (NoSuchMethodException error) {
            callback.invoke(
                    ResultEnvelope.error(
                            "SDK_API_MISMATCH",
                            "SDK 1.0.0 does not yet expose requestUsbSerialPermission"));
        } catch (Exception error) {
            callback.invoke(errorEnvelope(error));
        }
    }

    private void emitState(String event, Object state) {
        emit(event, state);
    }

    private void emitCameraResult(JSONObject envelope) {
        if (envelope.optBoolean("ok")) {
            Object data = envelope.opt("data");
            // A non-null data value is used as the state text through String.valueOf; null data
            // counts as PREVIEWING.
            String state = data == null || data == JSONObject.NULL ? "PREVIEWING" : String.valueOf(data);
            emit("cameraState", cameraState(state, "", envelope.optString("message")));
        } else {
            emit("cameraState", cameraState("ERROR", envelope.optString("code"), envelope.optString("message")));
        }
    }

    private static JSONObject cameraState(String state, String code, String message) {
        JSONObject data = new JSONObject();
        // The catch only satisfies the checked JSONException; string values cannot trigger it
        // here.
        try { data.put("state", state); data.put("code", code); data.put("message", message); } catch (Exception ignored) {}
        return data;
    }

    private void emit(String event, Object data) {
        // Null before subscribe or after onDestroy; events are dropped in that case.
        UniJSCallback callback = eventCallback;
        if (callback != null) {
            callback.invokeAndKeepAlive(ResultEnvelope.event(event, data));
        }
    }

    private void execute(final UniJSCallback callback, final ThrowingSupplier supplier) {
        // With a null callback the supplier never runs, so its side effects are skipped as well.
        if (callback == null) {
            return;
        }
        worker.execute(
                () -> {
                    try {
                        callback.invoke(ResultEnvelope.fromSdk(supplier.get()));
                    } catch (Exception error) {
                        callback.invoke(errorEnvelope(error));
                    }
                });
    }

    private static JSONObject errorEnvelope(Throwable error) {
        // Adapter calls that fail inside reflection arrive wrapped; unwrapping maps the SDK's own
        // exception, so that a ClassNotFoundException gives SDK_NOT_INSTALLED and a
        // NoSuchMethodException gives SDK_API_MISMATCH.
        Throwable cause =
                error instanceof InvocationTargetException && error.getCause() != null
                        ? error.getCause()
                        : error;
        String code =
                cause instanceof ClassNotFoundException
                        ? "SDK_NOT_INSTALLED"
                        : cause instanceof NoSuchMethodException ? "SDK_API_MISMATCH" : "SDK_ERROR";
        return ResultEnvelope.error(code, cause.getMessage());
    }

    @Override
    public void onDestroy() {
        // Stops the flow of events and key capture first, then removes the preview, then
        // interrupts queued tasks; the shared adapter is not released here.
        scannerCaptureEnabled = false;
        eventCallback = null;
        if (activeModule == this) activeModule = null;
        SmartScaleKeyEventDispatcher.detach(this);
        removeInlinePreview();
        worker.shutdownNow();
        super.onDestroy();
    }

    private static void prepareInlinePreview(Activity activity) {
        // Any earlier view is removed first; previewActivity lets the permission poll tell whether
        // this request is still the current one.
        removeInlinePreviewViewOnly(); previewActivity = activity;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startInlinePreview(activity); return;
        }
        activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
        // Polls every 200 ms for up to 101 checks, with attempts running from 0 to 100, so it
        // gives up about 20.2 s later with CAMERA_PERMISSION_DENIED.
        waitForCameraPermission(activity, 0);
    }

    private static void waitForCameraPermission(Activity activity, int attempts) {
        MAIN.postDelayed(() -> {
            // Stops silently if a newer preview has replaced this activity, if the preview was
            // removed, or if no module is active.
            if (previewActivity != activity || activeModule == null) return;
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startInlinePreview(activity);
            else if (attempts < 100) waitForCameraPermission(activity, attempts + 1);
            else { reportNativePreviewError("CAMERA_PERMISSION_DENIED", "未授予摄像头权限"); removeInlinePreview(); }
        }, 200);
    }

    private static void startInlinePreview(Activity activity) {
        JSONObject bounds = pendingCameraBounds;
        if (!hasValidBounds(bounds)) { reportNativePreviewError("CAMERA_PREVIEW_BOUNDS_REQUIRED", "无法定位预览框"); return; }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) { reportNativePreviewError("CAMERA_PREVIEW_FAILED", "无法创建原生预览容器"); return; }
        // COMPATIBLE mode has CameraX render into a TextureView.
        PreviewView target = new PreviewView(activity); target.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        target.setClickable(false); previewView = target; previewActivity = activity; previewLifecycle = new PreviewLifecycleOwner();
        // Added to the content root at the scaled bounds and brought to the front so it sits above
        // the page.
        root.addView(target, boundsLayoutParams(activity, bounds)); target.bringToFront();
        // The consumer is empty because startNativePreview already emits every result.
        try { startNativePreview(target, previewLifecycle, result -> {}); }
        catch (Exception error) { reportNativePreviewError("CAMERA_PREVIEW_FAILED", error.getMessage()); removeInlinePreview(); }
    }

    /**
     * The view is removed later, on the UI thread, but the static fields are cleared at once on
     * the calling thread.
     */
    private static void removeInlinePreview() {
        Activity activity = previewActivity;
        if (activity != null) activity.runOnUiThread(SmartScaleHardwareModule::removeInlinePreviewViewOnly);
        else removeInlinePreviewViewOnly();
        pendingCameraId = null; pendingCameraBounds = null; previewActivity = null;
    }

    private static void removeInlinePreviewViewOnly() {
        // The lifecycle owner is closed before the view is detached.
        PreviewLifecycleOwner lifecycle = previewLifecycle; if (lifecycle != null) lifecycle.close(); previewLifecycle = null;
        PreviewView current = previewView;
        if (current != null && current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
        previewView = null;
    }

    private static boolean hasValidBounds(JSONObject bounds) {
        // Rejects bounds whose width or height is missing or not positive; left and top may be
        // left out and then default to 0.
        return bounds != null && bounds.optDouble("width", 0) > 0 && bounds.optDouble("height", 0) > 0;
    }

    /**
     * Scales page units to root pixels. With the root 1080 wide and viewportWidth 360, scaleX is
     * 3, so left 20 and width 200 become leftMargin 60 and width 600. A missing viewport size
     * defaults to the root size, giving scale 1, and an unmeasured root counts as 1 pixel.
     */
    private static ViewGroup.LayoutParams boundsLayoutParams(Activity activity, JSONObject bounds) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        int rootWidth = root == null ? 1 : Math.max(1, root.getWidth());
        int rootHeight = root == null ? 1 : Math.max(1, root.getHeight());
        float scaleX = rootWidth / (float) Math.max(1, bounds.optDouble("viewportWidth", rootWidth));
        float scaleY = rootHeight / (float) Math.max(1, bounds.optDouble("viewportHeight", rootHeight));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                Math.max(1, Math.round((float) bounds.optDouble("width", 0) * scaleX)),
                Math.max(1, Math.round((float) bounds.optDouble("height", 0) * scaleY)));
        layout.leftMargin = Math.round((float) bounds.optDouble("left", 0) * scaleX);
        layout.topMargin = Math.round((float) bounds.optDouble("top", 0) * scaleY);
        return layout;
    }

    /**
     * Lets SDK calls that throw checked exceptions be passed to execute.
     */
    private interface ThrowingSupplier {
        Object get() throws Exception;
    }
}
