/*
 * Routes scale, camera, printer and barcode-scanner calls to separate controllers behind one
 * released flag. Synchronous calls pass through available, which returns an SDK_RELEASED failure
 * once the SDK is released. Callback-based calls check the same flag and report that failure
 * through the callback instead. release tears the controllers down once. After that, only the
 * getSerialState, getCameraState and getPrinterState readers still reach a controller, because
 * they skip the flag.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.view.KeyEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

class SmartScaleHardwareSdk(context: Context) {
  companion object {
    const val VERSION = "1.0.0"
  }

  /**
   * Controllers receive the application context, so passing an Activity here does not tie them to
   * that Activity's lifetime.
   */
  private val appContext = context.applicationContext
  private val serial = SerialController(appContext)
  private val camera = CameraController(appContext)
  private val printer = PrinterController(appContext)
  private val scanner = BarcodeScanner()
  private val scannerDevices = ScannerDeviceEnumerator(appContext)
  /**
   * Flips from false to true once and is never reset, so a released instance cannot be reopened
   * and a new SDK must be created.
   */
  private val released = AtomicBoolean(false)
  fun getVersion(): String = VERSION

  fun listSerialEndpoints(): SdkResult<List<SerialEndpoint>> = available { serial.listEndpoints() }
  fun openSerial(config: SerialConfig): SdkResult<SerialState> = available { serial.open(config) }
  fun requestUsbSerialPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
    // The released failure goes to the callback synchronously on the caller's thread; otherwise
    // the controller decides when and where the callback runs.
    if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released")) else serial.requestUsbPermission(endpointId, callback)
  }
  fun closeSerial(): SdkResult<Unit> = available { serial.close() }

  fun setRawDataListener(listener: ((RawSerialEvent) -> Unit)?): SdkResult<Unit> = available { serial.setRawListener(listener); SdkResult.success() }
  fun setWeightListener(listener: ((WeightEvent) -> Unit)?): SdkResult<Unit> = available { serial.setWeightListener(listener); SdkResult.success() }
  fun setSerialStateListener(listener: ((SerialState) -> Unit)?): SdkResult<Unit> = available { serial.setStateListener(listener); SdkResult.success() }
  /**
   * The boolean selects the command: true for zero and false (in tare below) for tare.
   */
  fun zero(): SdkResult<Unit> = available { serial.command(true) }
  fun tare(): SdkResult<Unit> = available { serial.command(false) }
  fun sendRaw(bytes: ByteArray): SdkResult<Unit> = available { serial.sendRaw(bytes) }
  /**
   * No released check here, so after release this reads state from the already-released
   * controller.
   */
  fun getSerialState(): SerialState = serial.state

  fun listCameras(): SdkResult<List<CameraDeviceInfo>> = available { camera.list() }
  fun startPreview(cameraId: String, previewTarget: PreviewView, lifecycleOwner: LifecycleOwner, callback: (SdkResult<CameraState>) -> Unit) {
    if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released")) else camera.start(cameraId, previewTarget, lifecycleOwner, callback)
  }
  fun stopPreview(): SdkResult<CameraState> = available { camera.stop() }
  fun getCameraState(): CameraState = camera.state
  fun capturePhoto(includeBase64: Boolean = false, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
    if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released")) else camera.capture(includeBase64, callback)
  }
  fun capturePhotoStandalone(cameraId: String? = null, includeBase64: Boolean = false, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
    if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released")) else camera.captureStandalone(cameraId, includeBase64, callback)
  }

  fun listPrinters(): SdkResult<List<PrinterDeviceInfo>> = available { printer.list() }
  fun connectPrinter(deviceId: String, callback: (SdkResult<PrinterState>) -> Unit) {
    if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released")) else printer.connect(deviceId, callback)
  }
  fun disconnectPrinter(): SdkResult<Unit> = available { printer.disconnect() }
  fun printTestPage(): SdkResult<Unit> = available { printer.printTestPage() }
  fun getPrinterState(): PrinterState = printer.state

  /**
   * Short-circuits in order: released, then the device filter, then the scanner. If any step fails
   * it returns false, leaving the host to handle the key normally.
   */
  fun handleKeyEvent(event: KeyEvent): Boolean = !released.get() && scannerDevices.accepts(event.device) && scanner.handleKeyEvent(event)
  fun listScannerDevices(): SdkResult<List<ScannerDeviceInfo>> = available { scannerDevices.list() }
  fun setBarcodeListener(listener: ((BarcodeEvent) -> Unit)?): SdkResult<Unit> = available { scanner.listener = listener; SdkResult.success() }
  fun setScannerDevicesChangedListener(listener: ((ScannerDevicesChangedEvent) -> Unit)?): SdkResult<Unit> = available { scannerDevices.setListener(listener); SdkResult.success() }
  fun resetScanner(): SdkResult<Unit> = available { scanner.reset(); SdkResult.success() }

  fun release() {
    // compareAndSet lets exactly one caller run teardown even under concurrent calls; every later
    // call returns at once.
    if (!released.compareAndSet(false, true)) return
    serial.release()
    camera.release()
    printer.release()
    // The scanner is cleared by reset plus detaching its listener rather than by a release method.
    scanner.reset()
    scanner.listener = null
    scannerDevices.release()
  }

  // Runs block only while the SDK has not been released.
  private inline fun <T> available(block: () -> SdkResult<T>): SdkResult<T> = if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released") else block()
}
