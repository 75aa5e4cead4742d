/*
 * Opens, drives and tears down one scale serial connection at a time, over either a board UART
 * device node or a USB host serial adapter. listEndpoints merges device paths from the vendor
 * finder, a /dev scan and a fixed candidate list with USB host drivers; open picks a route for the
 * chosen endpoint, wraps the transport in an ActivePort and starts readLoop on a single-thread
 * executor. Received chunks go through ScaleProtocolEngine to the weight listener and are echoed
 * to the raw listener; command and sendRaw write outbound bytes. The active field is the shared
 * token: close, failPort, the read loop and delayed writes all compare against it by identity, so
 * a replaced or failed port stops acting on its own. USB permission is requested asynchronously
 * through a broadcast receiver guarded by a timeout.
 */
package com.elvano.smartscale.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.posin.device.SDK
import com.posin.device.SerialPort
import com.posin.device.SerialPortConfiguration
import com.posin.device.SerialPortFinder
import com.elvano.smartscale.sdk.protocol.ScaleProtocolEngine
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class SerialController(private val context: Context) {
    /**
     * Runs one readLoop per opened port; being single-threaded, a loop queued by open starts only
     * after the previous loop has returned.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds only the delayed supplemental command frames.
     */
    private val commandExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    /**
     * Numbers raw events across both TX and RX; the first event gets 1 because incrementAndGet is
     * used.
     */
    private val sequence = AtomicLong()
    /**
     * Shared by the read thread and caller threads; reset on every open and close.
     */
    private val engine = ScaleProtocolEngine()

    /**
     * Null means no connection; compared by identity, never by equality, to tell whether a given
     * port is still current.
     */
    @Volatile
    private var active: ActivePort? = null
    @Volatile
    private var currentState: SerialState = SerialState(SerialConnectionState.DISCONNECTED)
    private var rawListener: ((RawSerialEvent) -> Unit)? = null
    private var weightListener: ((WeightEvent) -> Unit)? = null
    @Volatile
    private var stateListener: ((SerialState) -> Unit)? = null
    /**
     * Used only to post the USB permission timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a permission request is pending; at most one request runs at a time.
     */
    private var permissionReceiver: BroadcastReceiver? = null
    private var permissionCallback: ((SdkResult<Unit>) -> Unit)? = null

    val state: SerialState
        get() = currentState.copy(detectedProtocol = engine.detectedProtocol ?: currentState.detectedProtocol)

    /**
     * Re-enumerates on every call; a failure inside the vendor finder only empties its share,
     * while any other failure becomes SERIAL_ENUM_FAILED.
     */
    fun listEndpoints(): SdkResult<List<SerialEndpoint>> =
        runCatching {
            // 板厂 SerialPortFinder 上报的节点；厂商实现不可用或枚举出错时为空。
            val byFinder = runCatching {
                if (vendorSerialAvailable()) {
                    // The vendor SDK is initialised before its finder is used.
                    SDK.init(context)
                    SerialPortFinder.newInstance().allDevicesPath?.toList().orEmpty()
                } else emptyList()
            }.getOrDefault(emptyList())
            // 再补直读 /dev 的节点，以及已知节点清单里实际存在的节点。
            val devicePaths = (byFinder + discoverDeviceNodes() + KNOWN_DEVICE_NODES.filter { File(it).exists() })
                .distinct()
                .sorted()
            // deviceNode returns null for paths the resolver rejects, which drops them here.
            val nodes = devicePaths.mapNotNull(::deviceNode)
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // A multi-port adapter yields one descriptor per port, carrying the port's index so
            // openUsb can pick it later.
            val usbHost = findUsbDrivers(manager).flatMap { driver ->
                driver.ports.mapIndexed { index, _ ->
                    val device = driver.device
                    UsbHostPortDescriptor(
                        device.deviceId,
                        device.deviceName,
                        device.productName ?: "USB serial ${device.deviceName}",
                        device.vendorId,
                        device.productId,
                        index,
                    )
                }
            }
            // Node and USB host lists are combined into the endpoints whose ids open and
            // requestUsbPermission match against.
            val endpoints = SerialEndpointResolver.merge(nodes, usbHost)
            Log.i(
                TAG,
                "Serial endpoints: ${endpoints.joinToString { "${it.displayName}[${it.transport}]" }}",
            )
            SdkResult.success(endpoints)
        }.getOrElse { SdkResult.failure("SERIAL_ENUM_FAILED", it.message ?: "Unable to enumerate serial devices") }

    @Synchronized
    fun open(config: SerialConfig): SdkResult<SerialState> {
        validate(config)?.let { return SdkResult.failure("SERIAL_CONFIG_UNSUPPORTED", it) }
        val endpoint = listEndpoints().data?.firstOrNull { it.id == config.endpointId }
            ?: return SdkResult.failure(
                "SERIAL_ENDPOINT_NOT_FOUND",
                "Serial endpoint is no longer available; refresh the list",
            )
        // Listeners see DISCONNECTED from close and then CONNECTING.
        close()
        updateState(SerialState(SerialConnectionState.CONNECTING))
        return try {
            val port = when (SerialEndpointResolver.openRoute(endpoint)) {
                SerialOpenRoute.BOARD_UART -> openDeviceNode(endpoint, config)
                SerialOpenRoute.USB_HOST -> openUsb(endpoint, config)
            }
            // Set before the read loop is queued, otherwise the loop's identity check would end it
            // at once.
            active = port
            engine.reset(config.protocol)
            updateState(SerialState(SerialConnectionState.CONNECTED, config))
            // Each outcome below sets an ERROR state and returns the same code as the failure
            // result.
            executor.execute { readLoop(port) }
            // Returns the stored state directly, without the engine's detected protocol that the
            // state getter adds.
            SdkResult.success(currentState)
        } catch (error: BoardUartLine.ReservedPort) {
            // 选中的是蓝牙占用的板载口：直接拒开并明示原因。
            updateState(SerialState(SerialConnectionState.ERROR, errorCode = "SERIAL_PORT_RESERVED", message = error.message ?: "该串口不可用"))
            SdkResult.failure("SERIAL_PORT_RESERVED", error.message ?: "该串口不可用")
        } catch (error: BoardUartLine.ConfigFailed) {
            // 板载节点上串口参数配不下来，同样拒开。
            updateState(SerialState(SerialConnectionState.ERROR, errorCode = "SERIAL_LINE_CONFIG_FAILED", message = error.message ?: "串口参数配置失败"))
            SdkResult.failure("SERIAL_LINE_CONFIG_FAILED", error.message ?: "串口参数配置失败")
        } catch (error: SecurityException) {
            updateState(SerialState(SerialConnectionState.ERROR, errorCode = "USB_PERMISSION_REQUIRED", message = "USB permission is required"))
            SdkResult.failure("USB_PERMISSION_REQUIRED", error.message ?: "USB permission is required")
        } catch (error: Throwable) {
            updateState(SerialState(SerialConnectionState.ERROR, errorCode = "SERIAL_OPEN_FAILED", message = error.message ?: "Unable to open serial port"))
            // currentState.message is the message updateState just stored.
            SdkResult.failure("SERIAL_OPEN_FAILED", currentState.message)
        }
    }

    @Synchronized
    fun requestUsbPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
        val endpoint = listEndpoints().data?.firstOrNull { it.id == endpointId }
            ?: return callback(
                SdkResult.failure(
                    "SERIAL_ENDPOINT_NOT_FOUND",
                    "Serial endpoint is no longer available; refresh the list",
                ),
            )
        if (endpoint.transport != SerialTransportType.USB_SERIAL) {
            return callback(SdkResult.failure("USB_PERMISSION_NOT_REQUIRED", "The selected endpoint is not a USB serial device"))
        }
        // Endpoints with this id prefix come from a device node without a matching USB host
        // device, so there is nothing to request permission for.
        if (endpoint.id.startsWith("node:")) {
            return callback(
                SdkResult.failure(
                    "USB_HOST_ENDPOINT_UNAVAILABLE",
                    "${endpoint.path} is not mapped to an Android USB host device; check the USB host connection",
                ),
            )
        }
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A USB host endpoint's path is expected to equal UsbDevice.deviceName, the same match
        // openUsb uses.
        val device = manager.deviceList.values.firstOrNull { it.deviceName == endpoint.path }
            ?: return callback(SdkResult.failure("SERIAL_ENDPOINT_NOT_FOUND", "USB serial device is no longer attached"))
        if (manager.hasPermission(device)) {
            return callback(SdkResult.success(message = "USB serial permission already granted"))
        }
        if (permissionReceiver != null) {
            return callback(SdkResult.failure("USB_PERMISSION_IN_PROGRESS", "Another USB serial permission request is in progress"))
        }

        // Prefixing the package name keeps the action distinct from other apps.
        val action = context.packageName + ".smartscale.USB_SERIAL_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Ignores any broadcast whose action differs, although the filter should already
                // exclude it.
                if (intent.action != action) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                finishPermissionRequest(
                    if (granted) {
                        SdkResult.success(message = "USB serial permission granted")
                    } else {
                        SdkResult.failure("USB_PERMISSION_DENIED", "USB serial permission was denied")
                    },
                )
            }
        }
        // Stored before registering so a fast broadcast finds them in place.
        permissionReceiver = receiver
        permissionCallback = callback
        // NOT_EXPORTED limits the receiver to broadcasts from this app, which the explicit package
        // on the intent below satisfies.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        val intent = Intent(action).setPackage(context.packageName)
        // The device id as request code keeps PendingIntents of different devices apart;
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            device.deviceId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        manager.requestPermission(device, pendingIntent)
        mainHandler.postDelayed({
            // The identity check keeps a timer left from an earlier request from cancelling a
            // newer one.
            if (permissionReceiver === receiver) {
                finishPermissionRequest(SdkResult.failure("USB_PERMISSION_TIMEOUT", "USB serial permission request timed out"))
            }
        }, USB_PERMISSION_TIMEOUT_MS)
    }

    @Synchronized
    fun close(): SdkResult<Unit> {
        val old = active
        // Cleared before closing so the read loop and any pending supplemental write see the port
        // is no longer current.
        active = null
        if (old != null) {
            runCatching { old.close() }
        }
        engine.reset()
        updateState(SerialState(SerialConnectionState.DISCONNECTED))
        return SdkResult.success()
    }

    /**
     * Not synchronized; the port is captured once so a concurrent close or reopen cannot redirect
     * this write.
     */
    fun command(zero: Boolean): SdkResult<Unit> {
        val port = active ?: return SdkResult.failure("SERIAL_NOT_CONNECTED", "Serial port is not connected")
        // The engine maps the flag to the active protocol's frame, or null when the protocol
        // defines none.
        val bytes = engine.command(zero)
            ?: return SdkResult.failure("COMMAND_UNSUPPORTED", "The active protocol does not define this command")
        return try {
            port.write(bytes)
            // The TX echo is emitted only after the write has succeeded.
            emitRaw(SerialDirection.TX, bytes)
            // 协议定义了补发帧时，在指令之后延时补发。
            engine.supplementalCommand(zero)?.let { supplemental ->
                commandExecutor.schedule({
                    // 指令执行期间串口可能已 close 或换口：只往发指令的那一口补发。
                    if (active === port) {
                        runCatching {
                            port.write(supplemental)
                            emitRaw(SerialDirection.TX, supplemental)
                        }.onFailure { failPort(port, "SERIAL_WRITE_FAILED", it.message ?: "Serial write failed") }
                    }
                }, P01_SUPPLEMENT_DELAY_MS, TimeUnit.MILLISECONDS)
            }
            // Reported before the supplemental frame goes out; a later failure of that frame shows
            // up only as an ERROR state.
            SdkResult.success(message = "Command sent")
        } catch (error: Throwable) {
            // failPort moves the state to ERROR and closes the port if it is still current.
            failPort(port, "SERIAL_WRITE_FAILED", error.message ?: "Serial write failed")
            SdkResult.failure("SERIAL_WRITE_FAILED", error.message ?: "Serial write failed")
        }
    }

    fun sendRaw(bytes: ByteArray): SdkResult<Unit> {
        // The emptiness check comes first, so empty input gives HEX_COMMAND_EMPTY even while
        // disconnected.
        if (bytes.isEmpty()) return SdkResult.failure("HEX_COMMAND_EMPTY", "Command must contain at least one byte")
        val port = active ?: return SdkResult.failure("SERIAL_NOT_CONNECTED", "Serial port is not connected")
        return runCatching {
            port.write(bytes)
            emitRaw(SerialDirection.TX, bytes)
        }.fold(
            onSuccess = { SdkResult.success(message = "Raw command sent") },
            onFailure = {
                failPort(port, "SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
                SdkResult.failure("SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
            },
        )
    }

    /**
     * Weight and RX raw events arrive on the read thread; TX raw events arrive on the writing
     * caller's thread or the command executor.
     */
    fun setRawListener(listener: ((RawSerialEvent) -> Unit)?) {
        rawListener = listener
    }

    fun setWeightListener(listener: ((WeightEvent) -> Unit)?) {
        weightListener = listener
    }

    /**
     * Exceptions thrown by the listener here and in later notifications are swallowed.
     */
    fun setStateListener(listener: ((SerialState) -> Unit)?) {
        stateListener = listener
        // Deliver the latest transport state immediately after a listener registers,
        // including ERROR states that occurred before it was attached.
        listener?.let { runCatching { it(state) } }
    }

    fun release() {
        // The pending permission callback gets SDK_RELEASED first; listeners are cleared last so
        // the DISCONNECTED state from close still reaches the state listener.
        finishPermissionRequest(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        close()
        // shutdownNow interrupts the read thread and drops any pending supplemental frame.
        executor.shutdownNow()
        commandExecutor.shutdownNow()
        rawListener = null
        weightListener = null
        stateListener = null
    }

    @Synchronized
    internal fun finishPermissionRequest(result: SdkResult<Unit>) {
        val receiver = permissionReceiver ?: return
        permissionReceiver = null
        runCatching { context.unregisterReceiver(receiver) }
        val callback = permissionCallback
        permissionCallback = null
        callback?.invoke(result)
    }

    /**
     * Returns the first failing rule's message, or null when acceptable; for example baud 14400
     * gives "Unsupported baud rate", and mark or space parity is refused on both routes.
     */
    private fun validate(config: SerialConfig): String? = when {
        config.baudRate !in setOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200) ->
            "Unsupported baud rate"
        config.dataBits !in 5..8 -> "Data bits must be 5, 6, 7, or 8"
        config.stopBits !in setOf(1f, 1.5f, 2f) -> "Stop bits must be 1, 1.5, or 2"
        config.parity == SerialParity.MARK || config.parity == SerialParity.SPACE ->
            "Mark/Space parity is not supported by the bundled board UART driver"
        config.flowControl != SerialFlowControl.NONE ->
            "RTS/CTS and XON/XOFF are not supported consistently by the bundled transports"
        else -> null
    }

    /**
     * The reserved check runs before either path; the vendor path returns null on any failure, and
     * then the direct path is tried.
     */
    private fun openDeviceNode(endpoint: SerialEndpoint, config: SerialConfig): ActivePort {
        // 蓝牙占用的口直接报错，不自动换口。
        rejectReservedNode(endpoint.path)
        // 优先走厂商实现，失败时回退到直开路径。
        openViaVendor(endpoint, config)?.let { return it }
        return openDirect(endpoint, config)
    }

    /**
     * 按节点的 uid/gid 判断是否为蓝牙占用的口（见 [BoardUartLine]）。
     * 读不到属性时不拦。
     */
    private fun rejectReservedNode(path: String) {
        // If the node cannot be stat'ed, it is not blocked here.
        val stat = runCatching { Os.stat(path) }.getOrNull() ?: return
        if (BoardUartLine.isBluetoothReserved(stat.st_uid, stat.st_gid)) {
            throw BoardUartLine.ReservedPort(
                "$path 是蓝牙串口（uid=${stat.st_uid}, gid=${stat.st_gid}），不能作为秤串口，" +
                    "请在「串口设备」里改选秤实际连接的口",
            )
        }
    }

    /**
     * Any exception is logged and turned into null so the caller falls back to the direct path.
     */
    private fun openViaVendor(endpoint: SerialEndpoint, config: SerialConfig): ActivePort? {
        if (!vendorSerialAvailable()) {
            Log.i(TAG, "${endpoint.path}: 厂商实现不可用，使用直开路径")
            return null
        }
        return runCatching {
            SDK.init(context)
            // Parity is passed as 0, 1 or 2 for none, odd and even; the throwing branches cannot
            // run after validate.
            val parity = when (config.parity) {
                SerialParity.NONE -> 0
                SerialParity.ODD -> 1
                SerialParity.EVEN -> 2
                SerialParity.MARK, SerialParity.SPACE ->
                    throw IllegalStateException("validated")
            }
            // Stop bits 1.5 map to 3, 2 to 2 and anything else, that is 1, to 1.
            val stopBits = when (config.stopBits) {
                1.5f -> 3
                2f -> 2
                else -> 1
            }
            val flowControl = when (config.flowControl) {
                SerialFlowControl.NONE -> 0
                SerialFlowControl.RTS_CTS,
                SerialFlowControl.XON_XOFF,
                -> throw IllegalStateException("validated")
            }
            val configuration = SerialPortConfiguration(
                endpoint.path, config.baudRate, config.dataBits, parity, stopBits, flowControl,
            )
            val port = SerialPort.open(configuration, true)
            // Closing the wrapper closes both streams and then the vendor port.
            StreamPort(port.inputStream, port.outputStream) { port.close() }
        }.onFailure { error ->
            Log.w(TAG, "Posin 打开 ${endpoint.path} 失败，回退直开路径：${error.message}", error)
        }.getOrNull()
    }

    /**
     * Order is access check, stty configure, stty readback, then streams; access failure surfaces
     * as SERIAL_OPEN_FAILED, the later steps mostly as SERIAL_LINE_CONFIG_FAILED.
     */
    private fun openDirect(endpoint: SerialEndpoint, config: SerialConfig): ActivePort {
        // 直开前先确认节点存在且可访问。
        if (!canAccessNode(endpoint.path)) {
            throw IllegalStateException(
                "${endpoint.path} 不可访问：节点不存在，或该 ROM 的 SELinux 策略未放行应用访问" +
                    "串口设备（需 Permissive 或板厂 allow 规则）",
            )
        }
        // 参数经 stty 落到端口。
        val applied = execStty(BoardUartLine.configureArgs(endpoint.path, config))
        // A non-zero exit, including the -1 execStty uses for timeout or launch failure, rejects
        // the open.
        if (applied.first != 0) {
            throw BoardUartLine.ConfigFailed(
                "${endpoint.path} 参数配置失败（stty ${applied.first}）：${applied.second}",
            )
        }
        // 回读校验参数是否真正生效。
        val readback = execStty(listOf(BoardUartLine.STTY, "-F", endpoint.path, "-a"))
        // verify returns a mismatch description, or null when the readback matches the config.
        BoardUartLine.verify(config, readback.second)?.let {
            throw BoardUartLine.ConfigFailed("${endpoint.path} $it")
        }
        val input = try {
            FileInputStream(endpoint.path)
        } catch (error: FileNotFoundException) {
            throw BoardUartLine.ConfigFailed("${endpoint.path} 打开失败：${error.message ?: "未知原因"}")
        }
        // Failure to open the output stream is not wrapped (the input is closed first), so it
        // reaches open's generic catch as SERIAL_OPEN_FAILED.
        val output = runCatching { FileOutputStream(endpoint.path) }.getOrElse { input.close(); throw it }
        Log.i(
            TAG,
            "${endpoint.path} 直开成功（${config.baudRate}-${config.dataBits}" +
                "N${config.stopBits.toInt()}，VMIN=0/VTIME=1）",
        )
        // Nothing beyond the two streams needs closing on this route.
        return StreamPort(input, output, onClose = { })
    }

    /**
     * exists() can report false where the node cannot be seen, so a successful stat also counts as
     * accessible.
     */
    private fun canAccessNode(path: String): Boolean =
        if (File(path).exists()) true else runCatching { Os.stat(path) }.isSuccess

    /**
     * Returns the exit code with trimmed output, stderr merged into stdout; -1 marks a timeout or
     * a launch failure.
     */
    private fun execStty(args: List<String>): Pair<Int, String> =
        try {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            if (!process.waitFor(STTY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                -1 to "stty 超时"
            } else {
                process.exitValue() to process.inputStream.bufferedReader().use { it.readText() }.trim()
            }
        } catch (error: Throwable) {
            -1 to (error.message ?: "无法执行 ${args.firstOrNull() ?: "stty"}")
        }

    /**
     * 厂商实现可用的条件：ROM 里存在 POSIN 的 apk，或系统装有 POSIN 包。
     */
    private fun vendorSerialAvailable(): Boolean =
        File(POSIN_FALLBACK_APK).exists() ||
            runCatching { context.packageManager.getPackageInfo(POSIN_PACKAGE, 0) }.isSuccess

    /**
     * An unreadable /dev makes listFiles return null, which becomes an empty list.
     */
    private fun discoverDeviceNodes(): List<String> =
        File("/dev").listFiles().orEmpty().asSequence()
            .map { it.absolutePath }
            .filter { SerialEndpointResolver.acceptsDeviceNode(it) }
            .toList()

    private fun deviceNode(path: String): SerialDeviceNode? {
        // USB identity is read only for nodes the resolver classifies as USB serial.
        if (!SerialEndpointResolver.acceptsDeviceNode(path)) return null
        val usbIdentity = if (
            SerialEndpointResolver.transportForNode(path) == SerialTransportType.USB_SERIAL
        ) readUsbIdentity(path) else null
        return SerialDeviceNode(path, usbIdentity?.first, usbIdentity?.second)
    }

    /**
     * Resolves the tty's sysfs device link and walks up parents until a directory holds both
     * idVendor and idProduct; null if the link cannot be resolved, the root is reached or ten
     * levels pass.
     */
    private fun readUsbIdentity(path: String): Pair<Int, Int>? {
        val device = runCatching {
            File("/sys/class/tty/${File(path).name}/device").canonicalFile
        }.getOrNull() ?: return null
        var current: File = device
        // 沿 sysfs 向上最多找 10 层，直到找到 idVendor/idProduct。
        repeat(10) {
            val vendor = readHex(File(current, "idVendor"))
            val product = readHex(File(current, "idProduct"))
            if (vendor != null && product != null) return vendor to product
            current = current.parentFile ?: return null
        }
        return null
    }

    /**
     * Parses hexadecimal text such as "00ff" into 255; a missing file or bad text yields null.
     */
    private fun readHex(file: File): Int? =
        runCatching { file.takeIf { it.isFile }?.readText()?.trim()?.toInt(16) }.getOrNull()

    private fun openUsb(endpoint: SerialEndpoint, config: SerialConfig): ActivePort {
        // Node-only endpoints have no USB host device to open.
        if (endpoint.id.startsWith("node:")) {
            throw IllegalStateException("${endpoint.path} is a USB serial node but no Android USB host endpoint is available; check cable and USB host mode")
        }
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = findUsbDrivers(manager).firstOrNull { it.device.deviceName == endpoint.path }
            ?: throw IllegalStateException("USB serial device disappeared")
        // Thrown as SecurityException so open reports USB_PERMISSION_REQUIRED.
        if (!manager.hasPermission(driver.device)) {
            throw SecurityException("USB permission is required before opening ${endpoint.displayName}")
        }
        val connection = manager.openDevice(driver.device)
            ?: throw IllegalStateException("Unable to open USB device")
        val port = driver.ports.getOrNull(endpoint.portIndex)
            ?: throw IllegalStateException("USB serial port index is unavailable")
        // On any failure after the connection opens, both port and connection are closed and the
        // error is rethrown to open.
        return try {
            port.open(connection)
            port.setParameters(config.baudRate, config.dataBits, usbStop(config.stopBits), usbParity(config.parity))
            // Adapters that reject DTR or RTS still open.
            runCatching { port.setDTR(true) }
            runCatching { port.setRTS(true) }
            UsbPort(port)
        } catch (error: Throwable) {
            runCatching { port.close() }
            runCatching { connection.close() }
            throw error
        }
    }

    private fun findUsbDrivers(manager: UsbManager): List<UsbSerialDriver> {
        // The default prober goes first; the extra table binds more product ids under one vendor
        // id to the Ch34x driver.
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager).toMutableList()
        val probe = ProbeTable().apply {
            addProduct(CH34X_VID, CH341_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_ALT_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH341_VARIANT_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_VARIANT_PID, Ch34xSerialDriver::class.java)
        }
        // A device already claimed by the default prober keeps that driver; only unclaimed devices
        // are added.
        UsbSerialProber(probe).findAllDrivers(manager).forEach { candidate ->
            if (drivers.none { it.device.deviceName == candidate.device.deviceName }) {
                drivers.add(candidate)
            }
        }
        return drivers
    }

    /**
     * Ends when the port stops being current or the thread is interrupted; reads of zero or less,
     * such as a USB read timeout, just recheck the condition.
     */
    private fun readLoop(port: ActivePort) {
        val buffer = ByteArray(512)
        runCatching {
            while (active === port && !Thread.currentThread().isInterrupted) {
                val read = port.read(buffer)
                if (read > 0) {
                    // Timestamp at the SDK transport layer, before parsing or UI work.
                    val receivedAtNanos = System.nanoTime()
                    val receivedAtWallTime = System.currentTimeMillis()
                    // Copied because the buffer is reused on the next read.
                    val bytes = buffer.copyOf(read)
                    // Weight events for a chunk are delivered before its raw event, both with the
                    // same timestamps.
                    engine.append(bytes, receivedAtWallTime, receivedAtNanos).forEach { weightListener?.invoke(it) }
                    emitRaw(SerialDirection.RX, bytes, receivedAtWallTime, receivedAtNanos)
                }
            }
        }.onFailure { failPort(port, "SERIAL_READ_FAILED", it.message ?: "Serial read failed") }
    }

    private fun failPort(port: ActivePort, code: String, message: String) {
        // The check-and-clear of active runs under the lock; closing and notifying happen outside
        // it, and the return exits failPort itself.
        val failedState = synchronized(this) {
            if (active !== port) return
            active = null
            // The ERROR state keeps the last config and detected protocol so listeners can show
            // what failed.
            SerialState(
                state = SerialConnectionState.ERROR,
                effectiveConfig = currentState.effectiveConfig,
                detectedProtocol = engine.detectedProtocol,
                errorCode = code,
                message = message,
            ).also { currentState = it }
        }
        runCatching { port.close() }
        notifyState(failedState)
    }

    /**
     * Takes no lock itself; callers that need ordering hold the lock.
     */
    private fun updateState(newState: SerialState) {
        currentState = newState
        notifyState(newState)
    }

    private fun notifyState(newState: SerialState) {
        stateListener?.let { listener -> runCatching { listener(newState) } }
    }

    /**
     * TX callers use the default timestamps; the read loop passes its own so raw and weight events
     * agree.
     */
    private fun emitRaw(
        direction: SerialDirection,
        bytes: ByteArray,
        timestamp: Long = System.currentTimeMillis(),
        receivedAtNanos: Long = System.nanoTime(),
    ) {
        val listener = rawListener ?: return
        listener(
            RawSerialEvent(
                sequence = sequence.incrementAndGet(),
                timestamp = timestamp,
                direction = direction,
                bytes = bytes.copyOf(),
                hex = bytes.toHex(),
                receivedElapsedNanos = receivedAtNanos,
            ),
        )
    }

    /**
     * The else branch covers 1 stop bit.
     */
    private fun usbStop(value: Float): Int = when (value) {
        1.5f -> UsbSerialPort.STOPBITS_1_5
        2f -> UsbSerialPort.STOPBITS_2
        else -> UsbSerialPort.STOPBITS_1
    }

    private fun usbParity(value: SerialParity): Int = when (value) {
        SerialParity.NONE -> UsbSerialPort.PARITY_NONE
        SerialParity.ODD -> UsbSerialPort.PARITY_ODD
        SerialParity.EVEN -> UsbSerialPort.PARITY_EVEN
        SerialParity.MARK -> UsbSerialPort.PARITY_MARK
        SerialParity.SPACE -> UsbSerialPort.PARITY_SPACE
    }

    /**
     * read returns the byte count; the read loop treats zero or less as no data.
     */
    private interface ActivePort : Closeable {
        fun read(buffer: ByteArray): Int
        fun write(bytes: ByteArray)
    }

    private class StreamPort(
        private val input: java.io.InputStream,
        private val output: java.io.OutputStream,
        private val onClose: () -> Unit,
    ) : ActivePort {
        override fun read(buffer: ByteArray): Int = input.read(buffer)
        /**
         * Flushed on every write so frames leave immediately.
         */
        override fun write(bytes: ByteArray) { output.write(bytes); output.flush() }
        override fun close() {
            runCatching { input.close() }
            runCatching { output.close() }
            onClose()
        }
    }

    private class UsbPort(private val port: UsbSerialPort) : ActivePort {
        /**
         * Reads time out after 250 ms so the loop can recheck whether the port is still current;
         * writes time out after 1000 ms.
         */
        override fun read(buffer: ByteArray): Int = port.read(buffer, 250)
        override fun write(bytes: ByteArray) { port.write(bytes, 1000) }
        override fun close() = port.close()
    }

    companion object {
        private const val TAG = "SmartScaleSerial"
        /**
         * Three-second limit for one stty run.
         */
        private const val STTY_TIMEOUT_MS = 3_000L
        /**
         * Delay between a command and its supplemental frame.
         */
        private const val P01_SUPPLEMENT_DELAY_MS = 80L

        private const val CH34X_VID = 0x1A86

        private const val CH341_PID = 0x7523

        private const val CH340_PID = 0x5523

        private const val CH340_ALT_PID = 0x7522

        private const val CH341_VARIANT_PID = 0x7543

        private const val CH340_VARIANT_PID = 0x7542

        /**
         * A permission request not answered within 30 seconds fails with USB_PERMISSION_TIMEOUT.
         */
        private const val USB_PERMISSION_TIMEOUT_MS = 30_000L
        private const val POSIN_PACKAGE = "com.posin.device"
        private const val POSIN_FALLBACK_APK = "/system/etc/posin/posindevice.apk"
        // 常见串口设备节点清单，作为 SerialPortFinder 漏报时的探测兜底；
        // 只取实际存在的节点。
        private val KNOWN_DEVICE_NODES: List<String> = buildList {
            // Indexes 0 to 9 for each of three families give 30 candidate paths; listEndpoints
            // keeps only those that exist.
            for (n in 0..9) {
                add("/dev/ttyUSB$n")
                add("/dev/ttyACM$n")
                add("/dev/ttyS$n")
            }
        }
    }
}
