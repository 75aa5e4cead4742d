/*
 * Wraps CameraX to list cameras, run a preview bound to the caller's lifecycle, and save JPEG
 * photos under the app files directory, optionally also returned as Base64. capture() shoots
 * through the ImageCapture bound by start(). captureStandalone() reuses that path while
 * previewing; otherwise, on the single capture thread, it binds a temporary camera to a private
 * lifecycle owner with retries, waits for the photo, then unbinds. The provider, imageCapture and
 * state fields are shared by all paths, and captureBusy keeps both paths to one capture at a time.
 * start() must reach PREVIEWING before capture() succeeds. Every outcome reaches the caller as an
 * SdkResult code.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@OptIn(ExperimentalCamera2Interop::class)
class CameraController(private val context: Context) {
    /**
     * Used both to deliver callbacks on the main thread and to run camera operations there for the
     * background thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 同一时间只允许一个拍照进行 */
    private val captureBusy = AtomicBoolean(false)

    /**
     * One daemon thread runs the saved-photo callbacks of capture() and the whole standalone flow,
     * so standalone jobs never overlap each other.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "camera-capture").apply { isDaemon = true }
    }
    /**
     * The last provider obtained by list, start or a standalone bind; stop and release unbind
     * through it.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * Set only after start() binds successfully; cleared on start failure, stop and release, which
     * is how capture() knows preview is live.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Moves IDLE -> OPENING -> PREVIEWING or ERROR in start, to STOPPED in stop, to ERROR on a
     * failed stop or main-thread call, and back to IDLE in release.
     */
    var state: CameraState = CameraState.IDLE
        private set

    /**
     * Blocks the calling thread while the provider initialises, and refreshes it first so newly
     * attached cameras appear, unless a preview is live; every entry reports only PREVIEW as its
     * capability.
     */
    fun list(): SdkResult<List<CameraDeviceInfo>> {
        return try {
            val currentProvider = synchronizedProvider()
            provider = currentProvider
            SdkResult.success(currentProvider.availableCameraInfos.map { camera ->
                val facing = when (camera.lensFacing) {
                    CameraSelector.LENS_FACING_FRONT -> "FRONT"
                    CameraSelector.LENS_FACING_BACK -> "BACK"
                    else -> "EXTERNAL"
                }
                // This Camera2 id is the same string that start() and selectCameraId() match
                // against.
                val id = Camera2CameraInfo.from(camera).cameraId
                CameraDeviceInfo(id, "Camera $id", facing, listOf("PREVIEW"))
            })
        } catch (error: Throwable) {
            // Any throwable, including from the blocking provider lookup or a missing
            // CameraManager, becomes this failure.
            SdkResult.failure("CAMERA_ENUM_FAILED", error.message ?: "Unable to enumerate cameras")
        }
    }

    /**
     * Compares the system's camera id set with the provider's cached one; e.g. system {0,1,5}
     * against cached {0,1} differ, so the provider is shut down (waiting up to 5 s) and fetched
     * again to pick up the new device. While a preview is live the provider is kept, since its
     * shutdown would unbind the preview.
     */
    private fun synchronizedProvider(): ProcessCameraProvider {
        var currentProvider = ProcessCameraProvider.getInstance(context).get()
        val systemCameraIds = context.getSystemService(CameraManager::class.java)!!
            .cameraIdList
            .toSet()
        val cachedCameraIds = currentProvider.availableCameraInfos
            .mapTo(mutableSetOf()) { Camera2CameraInfo.from(it).cameraId }

        if (systemCameraIds != cachedCameraIds && imageCapture == null) {
            currentProvider.shutdown().get(5, TimeUnit.SECONDS)
            currentProvider = ProcessCameraProvider.getInstance(context).get()
        }
        return currentProvider
    }

    /**
     * Sets OPENING at once, then finishes on the main executor once the provider is ready; the
     * callback runs exactly once there, with success or failure.
     */
    fun start(cameraId: String, target: PreviewView, owner: LifecycleOwner, callback: (SdkResult<CameraState>) -> Unit) {
        state = CameraState.OPENING
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val currentProvider = future.get()
                provider = currentProvider
                // Fails early with a clear message when the id is gone, before anything is
                // unbound.
                val selectedCamera = currentProvider.availableCameraInfos.firstOrNull {
                    Camera2CameraInfo.from(it).cameraId == cameraId
                } ?: error("Camera ID is no longer available")
                // Clears every use case on this provider, including ones left by an earlier start
                // or standalone bind.
                currentProvider.unbindAll()
                val preview = Preview.Builder().build().apply { setSurfaceProvider(target.surfaceProvider) }
                val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                val selector = CameraSelector.Builder()
                    .addCameraFilter { cameras -> cameras.filter { Camera2CameraInfo.from(it).cameraId == cameraId } }
                    .build()
                currentProvider.bindToLifecycle(owner, selector, preview, capture)
                // Published only after the bind succeeds, so capture() never shoots through an
                // unbound use case.
                imageCapture = capture
                state = CameraState.PREVIEWING
                callback(SdkResult.success(state))
            } catch (error: Throwable) {
                imageCapture = null
                state = CameraState.ERROR
                callback(SdkResult.failure("CAMERA_PREVIEW_FAILED", error.message ?: "Unable to start camera preview"))
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /** 回调总会在主线程触发，并发拍照会被拒绝，拍照失败会清理残留文件 */
    fun capture(includeBase64: Boolean, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
        // Posting to the main thread orders the state check after any start or stop already queued
        // there.
        mainHandler.post {
            val capture = imageCapture
            if (state != CameraState.PREVIEWING || capture == null) {
                callback(SdkResult.failure("CAMERA_NOT_PREVIEWING", "Camera preview is not active"))
                return@post
            }
            // The flag is shared with captureStandalone(), so a preview capture and a standalone
            // capture reject each other.
            if (!captureBusy.compareAndSet(false, true)) {
                callback(SdkResult.failure("CAMERA_CAPTURE_BUSY", "A capture is already in progress"))
                return@post
            }
            // A fresh UUID name per shot keeps files from different captures apart.
            val file = newCaptureFile()
            try {
                capture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    captureExecutor,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            // Runs on the capture thread; the flag is freed before the file is
                            // read, so a new capture may start meanwhile, writing its own file.
                            captureBusy.set(false)
                            val result = buildResult(file, includeBase64)
                            mainHandler.post { callback(result) }
                        }

                        override fun onError(exception: ImageCaptureException) {
                            captureBusy.set(false)
                            // The output is partial or missing, so it is removed before reporting.
                            file.delete()
                            mainHandler.post {
                                callback(
                                    SdkResult.failure(
                                        "CAMERA_CAPTURE_FAILED",
                                        exception.message ?: "Failed to capture photo",
                                    ),
                                )
                            }
                        }
                    },
                )
            } catch (error: Throwable) {
                // takePicture threw synchronously; we are already on the main thread, so the
                // callback is called directly.
                captureBusy.set(false)
                file.delete()
                callback(SdkResult.failure("CAMERA_CAPTURE_FAILED", error.message ?: "Failed to capture photo"))
            }
        }
    }

    /**
     * 无需调用方自己管理预览生命周期。
     * 若当前已由 [start] 进入预览，直接复用用户选中的同一摄像头；
     * 否则在后台按优先级临时打开一颗摄像头拍一帧即关。
     */
    fun captureStandalone(cameraId: String?, includeBase64: Boolean, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
        // The preview path wins, and the cameraId argument is then ignored.
        if (state == CameraState.PREVIEWING && imageCapture != null) {
            // 由调用方通过 start() 显式配置的相机优先级最高。
            capture(includeBase64, callback)
            return
        }

        // Claiming the flag before queueing rejects a second caller at once instead of letting it
        // wait on the executor.
        if (!captureBusy.compareAndSet(false, true)) {
            mainHandler.post {
                callback(SdkResult.failure("CAMERA_CAPTURE_BUSY", "A capture is already in progress"))
            }
            return
        }

        // Everything below blocks, so it runs on the capture thread and the main thread only
        // receives short tasks.
        captureExecutor.execute {
            // May take up to 10 attempts with growing pauses; null means every attempt failed.
            val binding = bindStandaloneWithRetry(cameraId)
            if (binding == null) {
                captureBusy.set(false)
                mainHandler.post {
                    callback(SdkResult.failure("CAMERA_NO_DEVICE", "No available camera found"))
                }
                return@execute
            }
            val currentProvider = binding.provider
            val owner = binding.owner
            val capture = binding.capture

            val file = newCaptureFile()
            val result = takePictureBlocking(capture, file, includeBase64)

            // 无论成功失败都要解绑并释放，避免资源泄漏
            runCatching {
                // Teardown must happen on the main thread; runCatching swallows a failure or the
                // 10 s timeout so the flag is still freed below.
                runOnMainBlocking {
                    currentProvider.unbindAll()
                    owner.destroy()
                }
            }
            // Only these two codes leave a file behind: buildResult already deletes on its own
            // failures, and on success the file is kept for the caller.
            if (result.code == "CAMERA_CAPTURE_FAILED" || result.code == "CAMERA_CAPTURE_TIMEOUT") {
                file.delete()
            }
            // Freed only after teardown, so the next standalone bind does not race this unbind.
            captureBusy.set(false)
            mainHandler.post { callback(result) }
        }
    }

    /** 后台线程调用，失败按递增退避重试 */
    private fun bindStandaloneWithRetry(cameraId: String?): StandaloneBinding? {
        // Each attempt refreshes the provider, picks a camera, creates a new owner and binds on
        // the main thread. After failure n it sleeps 500 * n ms (500, 1000 ... 4500), never after
        // the 10th, so up to 22.5 s of waiting in all.
        var attempt = 0
        while (attempt < STANDALONE_BIND_MAX_ATTEMPTS) {
            var owner: StandaloneLifecycleOwner? = null
            try {
                val standaloneProvider = synchronizedProvider()
                // Stored so the cleanup below and later stop or release act on this provider.
                provider = standaloneProvider
                // A missing camera becomes an exception, so it is retried like any other bind
                // failure.
                val targetId = selectCameraId(standaloneProvider.availableCameraInfos, cameraId)
                    ?: error("No available camera")
                val standaloneOwner = StandaloneLifecycleOwner()
                // Recorded before binding so the catch block can destroy a half-set-up owner.
                owner = standaloneOwner
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // The owner is resumed before binding so the camera opens right away; unbindAll
                // drops any use cases still bound on this provider.
                runOnMainBlocking {
                    standaloneOwner.resume()
                    standaloneProvider.unbindAll()
                    val selector = CameraSelector.Builder()
                        .addCameraFilter { cameras ->
                            cameras.filter { Camera2CameraInfo.from(it).cameraId == targetId }
                        }
                        .build()
                    // Only ImageCapture is bound; no preview surface is needed for a single frame.
                    standaloneProvider.bindToLifecycle(standaloneOwner, selector, capture)
                }
                return StandaloneBinding(standaloneProvider, standaloneOwner, capture)
            } catch (_: Throwable) {
                // 清理可能已部分绑定的资源后重试
                runCatching {
                    runOnMainBlocking {
                        // The field may still hold an earlier provider if synchronizedProvider
                        // threw in this attempt.
                        provider?.unbindAll()
                        owner?.destroy()
                    }
                }
                attempt += 1
                if (attempt < STANDALONE_BIND_MAX_ATTEMPTS) {
                    Thread.sleep(STANDALONE_BIND_BACKOFF_MS * attempt)
                }
            }
        }
        return null
    }

    /** 后台线程阻塞等待拍照结果，带超时 */
    private fun takePictureBlocking(capture: ImageCapture, file: File, includeBase64: Boolean): SdkResult<CameraCaptureResult> {
        // Counted down by whichever callback fires; error is set only by onError.
        val latch = CountDownLatch(1)
        val error = AtomicReference<ImageCaptureException?>()
        // The request and its callbacks stay on the main thread while this thread waits, so this
        // must be called from a background thread, never from main.
        runOnMainBlocking {
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = latch.countDown()
                    override fun onError(exception: ImageCaptureException) {
                        error.set(exception)
                        latch.countDown()
                    }
                },
            )
        }
        // Waits at most 15 000 ms for either callback.
        if (!latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            return SdkResult.failure("CAMERA_CAPTURE_TIMEOUT", "Timed out waiting for capture result")
        }
        error.get()?.let {
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", it.message ?: "Failed to capture photo")
        }
        // Validates and reads the saved file into the final result.
        return buildResult(file, includeBase64)
    }

    /**
     * 按调用方指定的相机选择；没有指定时才使用外接 > 后置 > 前置 > 可用摄像头的兜底优先级。
     */
    private fun selectCameraId(infos: List<CameraInfo>, cameraId: String?): String? {
        // An explicit id is honoured or nothing: e.g. "5" absent from infos returns null, which
        // the caller retries and finally reports as CAMERA_NO_DEVICE.
        if (cameraId != null) {
            return if (infos.any { Camera2CameraInfo.from(it).cameraId == cameraId }) cameraId else null
        }
        // With back "0", front "1" and external "5" available, "5" is chosen.
        val preferred = listOf(CameraSelector.LENS_FACING_EXTERNAL, CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)
        for (facing in preferred) {
            val info = infos.firstOrNull { it.lensFacing == facing }
            if (info != null) return Camera2CameraInfo.from(info).cameraId
        }
        // Covers cameras whose facing matches none of the three above.
        return infos.firstOrNull()?.let { Camera2CameraInfo.from(it).cameraId }
    }

    private fun newCaptureFile(): File {
        // The mkdirs result is not checked; if the directory is missing, the capture fails and
        // takes its error path.
        val dir = File(context.filesDir, "photos/captures").also { it.mkdirs() }
        return File(dir, "capture-${UUID.randomUUID()}.jpg")
    }

    /** 读失败（文件缺失等）按失败返回并清理残留文件，不向上抛 */
    private fun buildResult(file: File, includeBase64: Boolean): SdkResult<CameraCaptureResult> {
        // The return inside getOrElse exits buildResult itself with the failure.
        val bytes = runCatching { file.readBytes() }.getOrElse {
            file.delete()
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", it.message ?: "Failed to read captured photo")
        }
        // JPEG 魔数校验：头 FF D8、尾 FF D9
        val isValidJpeg = bytes.size >= 4
            && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            && bytes[bytes.size - 2] == 0xFF.toByte() && bytes[bytes.size - 1] == 0xD9.toByte()
        // Fewer than 4 bytes, or a missing start or end marker, counts as a broken capture, and
        // the file is removed.
        if (!isValidJpeg) {
            file.delete()
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", "Captured file is not a valid JPEG")
        }
        // inJustDecodeBounds reads only the header for width and height; both stay -1 if it cannot
        // be parsed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        return SdkResult.success(
            CameraCaptureResult(
                file.absolutePath,
                if (includeBase64) Base64.encodeToString(bytes, Base64.NO_WRAP) else null,
                bounds.outWidth,
                bounds.outHeight,
            ),
        )
    }

    /**
     * Clears imageCapture first so capture() rejects at once, but keeps the provider for a later
     * start; an unbind failure sets ERROR.
     */
    fun stop() = onMain {
        runCatching {
            imageCapture = null
            provider?.unbindAll()
            state = CameraState.STOPPED
        }.fold({ SdkResult.success(state) }, {
            state = CameraState.ERROR
            SdkResult.failure("CAMERA_STOP_FAILED", it.message ?: "Unable to stop camera")
        })
    }

    /** 解绑一切相机资源并复位 */
    fun release() {
        // Unbind errors are ignored, so this always ends in IDLE with no provider; the SdkResult
        // from onMain is discarded.
        onMain {
            runCatching { provider?.unbindAll() }
            imageCapture = null
            provider = null
            state = CameraState.IDLE
            SdkResult.success(state)
        }
    }

    /**
     * Carries what the standalone flow needs to shoot and then tear down.
     */
    private data class StandaloneBinding(
        val provider: ProcessCameraProvider,
        val owner: StandaloneLifecycleOwner,
        val capture: ImageCapture,
    )

    /** 临时拍照专用的最小 LifecycleOwner：仅在拍照期间保持 RESUMED，用后即 destroy。 */
    private class StandaloneLifecycleOwner : LifecycleOwner {
        /**
         * Starts in INITIALIZED; LifecycleRegistry expects main-thread use, which is why resume
         * and destroy are only called inside runOnMainBlocking.
         */
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle
            get() = registry

        fun resume() {
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun destroy() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }

    /** 在主线程上阻塞执行后台线程需要的相机操作，超时抛出异常 */
    private fun <T> runOnMainBlocking(block: () -> T): T {
        // On the main thread the block runs inline, since posting to itself and waiting would
        // deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(Callable { block() })
        mainHandler.post(task)
        // A throw from the block surfaces wrapped in ExecutionException; after 10 s a
        // TimeoutException is thrown instead.
        return task.get(10, TimeUnit.SECONDS)
    }

    /**
     * Like runOnMainBlocking but with a 5 s limit, and any failure or timeout becomes
     * CAMERA_THREAD_FAILED with state ERROR.
     */
    private fun onMain(block: () -> SdkResult<CameraState>): SdkResult<CameraState> {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        return try {
            val task = FutureTask(Callable { block() })
            mainHandler.post(task)
            task.get(5, TimeUnit.SECONDS)
        } catch (error: Throwable) {
            state = CameraState.ERROR
            SdkResult.failure("CAMERA_THREAD_FAILED", error.message ?: "Camera main-thread operation failed")
        }
    }

    private companion object {
        /**
         * Bind attempts before captureStandalone() gives up with CAMERA_NO_DEVICE.
         */
        const val STANDALONE_BIND_MAX_ATTEMPTS = 10
        /**
         * Multiplied by the attempt number to get each pause between attempts.
         */
        const val STANDALONE_BIND_BACKOFF_MS = 500L
        /**
         * Upper bound in takePictureBlocking before CAMERA_CAPTURE_TIMEOUT.
         */
        const val CAPTURE_TIMEOUT_MS = 15_000L
    }
}
