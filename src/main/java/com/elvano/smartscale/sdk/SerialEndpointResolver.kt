/*
 * Classifies /dev/tty node paths by transport and merges them with USB host port descriptors into
 * one sorted endpoint list. merge pairs USB nodes with ports, first within each vendor/product
 * identity and then by sorted position, only where the counts on both sides agree. Anything left
 * unpaired becomes an endpoint of its own. openRoute maps an endpoint's transport to how it is
 * opened.
 */
package com.elvano.smartscale.sdk

object SerialEndpointResolver {
    /**
     * matches needs the whole string, so /dev/ttyUSB0 passes but /dev/ttyUSB and /dev/ttyAMA0
     * fail.
     */
    private val deviceNodeRegex = Regex("/dev/tty(?:USB|ACM|S)\\d+")
    private val usbNodeRegex = Regex("/dev/tty(?:USB|ACM)\\d+")
    private val boardNodeRegex = Regex("/dev/ttyS\\d+")

    fun acceptsDeviceNode(path: String): Boolean = deviceNodeRegex.matches(path)

    /**
     * merge drops nodes that map to null.
     */
    fun transportForNode(path: String): SerialTransportType? = when {
        usbNodeRegex.matches(path) -> SerialTransportType.USB_SERIAL
        boardNodeRegex.matches(path) -> SerialTransportType.BOARD_UART
        else -> null
    }

    fun openRoute(endpoint: SerialEndpoint): SerialOpenRoute = when (endpoint.transport) {
        SerialTransportType.USB_SERIAL -> SerialOpenRoute.USB_HOST
        SerialTransportType.BOARD_UART -> {
            // Throws IllegalArgumentException for a board endpoint whose path is not a ttyS node.
            require(boardNodeRegex.matches(endpoint.path)) {
                "Board UART endpoint must use /dev/ttyS*: ${endpoint.path}"
            }
            SerialOpenRoute.BOARD_UART
        }
    }

    fun merge(
        deviceNodes: List<SerialDeviceNode>,
        usbPorts: List<UsbHostPortDescriptor>,
    ): List<SerialEndpoint> {
        // Board UART nodes skip pairing and get a node: id.
        val boardEndpoints = deviceNodes
            .filter { transportForNode(it.path) == SerialTransportType.BOARD_UART }
            .map { node ->
                SerialEndpoint(
                    id = "node:${node.path}",
                    displayName = node.path,
                    transport = SerialTransportType.BOARD_UART,
                    path = node.path,
                )
            }
        // This is a plain string sort, so /dev/ttyUSB10 sorts before /dev/ttyUSB2.
        val usbNodes = deviceNodes
            .filter { transportForNode(it.path) == SerialTransportType.USB_SERIAL }
            .sortedBy { it.path }
            .toMutableList()
        // Ports of one device stay adjacent, in port-index order.
        val usbPortsRemaining = usbPorts
            .sortedWith(compareBy<UsbHostPortDescriptor> { it.deviceName }.thenBy { it.portIndex })
            .toMutableList()
        val mapped = mutableListOf<SerialEndpoint>()

        // Pair nodes with ports per vendor/product identity when the counts agree
        val identityGroups = usbNodes
            .mapNotNull { node ->
                val vendor = node.vendorId ?: return@mapNotNull null
                // Nodes that lack either id are left for the positional pass.
                val product = node.productId ?: return@mapNotNull null
                vendor to product
            }
            .distinct()
        identityGroups.forEach { identity ->
            val nodes = usbNodes.filter { it.vendorId == identity.first && it.productId == identity.second }
            val ports = usbPortsRemaining.filter { it.vendorId == identity.first && it.productId == identity.second }
            // Two nodes with vendor 1, product 2 but three such ports leave the whole group
            // unpaired. Ports with a null id never match.
            if (nodes.isNotEmpty() && nodes.size == ports.size) {
                nodes.zip(ports).forEach { (node, port) ->
                    mapped += port.toEndpoint(node.path)
                    // Removing paired items keeps later groups and the next pass from reusing
                    // them.
                    usbNodes.remove(node)
                    usbPortsRemaining.remove(port)
                }
            }
        }
        // Pair the leftovers in sorted order if the counts agree
        if (usbNodes.isNotEmpty() && usbNodes.size == usbPortsRemaining.size) {
            // Pairs by position, so nodes ttyACM0 and ttyUSB0 with ports A and B give ACM0–A and
            // USB0–B.
            usbNodes.toList().zip(usbPortsRemaining.toList()).forEach { (node, port) ->
                mapped += port.toEndpoint(node.path)
                usbNodes.remove(node)
                usbPortsRemaining.remove(port)
            }
        }

        val unmappedNodes = usbNodes.map { node ->
            SerialEndpoint(
                id = "node:${node.path}",
                displayName = node.path,
                transport = SerialTransportType.USB_SERIAL,
                path = node.path,
                vendorId = node.vendorId,
                productId = node.productId,
            )
        }
        // Unpaired ports keep a usb: id and a displayName with no node prefix.
        val unmappedPorts = usbPortsRemaining.map { it.toEndpoint() }
        // USB endpoints come first, then board UARTs, each group ordered by displayName.
        return (mapped + unmappedNodes + unmappedPorts + boardEndpoints).sortedWith(
            compareBy<SerialEndpoint> { if (it.transport == SerialTransportType.USB_SERIAL) 0 else 1 }
                .thenBy { it.displayName }
        )
    }

    /**
     * path is the port's deviceName. A paired node only prefixes displayName, as "/dev/ttyUSB0 -
     * name".
     */
    private fun UsbHostPortDescriptor.toEndpoint(deviceNode: String? = null): SerialEndpoint = SerialEndpoint(
        id = "usb:$deviceId:$portIndex",
        displayName = if (deviceNode == null) displayName else "$deviceNode - $displayName",
        transport = SerialTransportType.USB_SERIAL,
        path = deviceName,
        vendorId = vendorId,
        productId = productId,
        portIndex = portIndex,
    )
}
