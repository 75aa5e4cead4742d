/*
 * Camera stand-in for the example and tests: Robolectric's camera is no device, so these shadows
 * play the camera's and the display's part. A TextureView gets its SurfaceTexture once attached, a
 * capture session puts one frame into each ImageReader it targets and reports the capture done,
 * a repeating request keeps sending results until it is replaced or stopped, a device reports
 * itself closed only after close() has returned, and a reader's image holds a plain solid-colour
 * JPEG of the reader's size, made by Bitmap.compress.
 */
package com.elvano.smartscale.example

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** The display makes the view's texture once it is attached and tells its listener. */
@Implements(TextureView::class)
class HostTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun onAttachedToWindow() {
        reflector(TextureViewDirect::class.java, view).onAttachedToWindow()
        view.post {
            if (view.surfaceTexture != null || !view.isAttachedToWindow) return@post
            val texture = SurfaceTexture(false)
            ReflectionHelpers.setField(view, "mSurface", texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
    }

    @ForType(TextureView::class)
    interface TextureViewDirect {
        @Direct
        fun onAttachedToWindow()
    }
}

/** The device is closed when close() has returned, as the camera service answers later. */
@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class HostCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun close() {
        Handler(Looper.getMainLooper()).post { super.close() }
    }
}

/** The camera's side of a capture session. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class HostCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private val camera = Executors.newSingleThreadScheduledExecutor { Thread(it, "host-camera").apply { isDaemon = true } }
    private var repeating: ScheduledFuture<*>? = null

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        val sequence = sequences.incrementAndGet()
        for (request in requests) {
            // A frame goes to each reader; the reader stamps its image with its frame count.
            var timestamp = SystemClock.elapsedRealtimeNanos()
            for (surface in request.targets.filter { it.javaClass.enclosingClass == ShadowImageReader::class.java }) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null))
                timestamp = ReflectionHelpers.getField<AtomicLong>(ReflectionHelpers.getField(surface, "this$0"), "imageCount").get()
            }
            report(executor, callback, request, timestamp, sequence)
        }
        executor.execute { callback.onCaptureSequenceCompleted(session, sequence, 0) }
        return sequence
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        val sequence = sequences.incrementAndGet()
        repeating?.cancel(false)
        repeating = camera.scheduleAtFixedRate({
            report(executor, callback, request, SystemClock.elapsedRealtimeNanos(), sequence)
        }, 0, 33, TimeUnit.MILLISECONDS)
        return sequence
    }

    @Implementation
    protected fun stopRepeating() {
        repeating?.cancel(false)
    }

    /** The session is closed when close() has returned, as the camera service answers later. */
    @Implementation
    override fun close() {
        repeating?.cancel(false)
        val callback = ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback")
        camera.execute { callback.onClosed(session) }
        camera.shutdown()
    }

    /** The capture starts and completes with a result that carries its request and timestamp. */
    private fun report(executor: Executor, callback: CameraCaptureSession.CaptureCallback, request: CaptureRequest, timestamp: Long, sequence: Int) {
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).setSequenceId(sequence).build()
        ReflectionHelpers.setField(result, "mRequest", request)
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, timestamp)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    private companion object {
        val sequences = AtomicInteger()
    }
}

/** A reader's image: one plane holding a solid-colour JPEG of the reader's size. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class HostSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this$0")
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        if (reader.imageFormat != ImageFormat.JPEG) return java.lang.reflect.Array.newInstance(planeClass, 0)
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
            .compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        val constructor = planeClass.declaredConstructors.single { it.parameterCount == 4 }.apply { isAccessible = true }
        return java.lang.reflect.Array.newInstance(planeClass, 1)
            .also { java.lang.reflect.Array.set(it, 0, constructor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray()))) }
    }
}
