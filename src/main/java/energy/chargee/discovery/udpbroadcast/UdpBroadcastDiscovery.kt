/*
 * Sends one UDP broadcast datagram holding the configured bytes to the local network's broadcast
 * address and port, then turns each reply received before the timeout into a discovered device.
 * The flow completes with no items when there is no local address or no broadcast address. Replies
 * are decoded as comma-separated text. The socket and selector are released in the finally block,
 * and all work runs on the IO dispatcher.
 */
package energy.chargee.discovery.udpbroadcast

import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.discovery.core.DiscoveredDevice
import energy.chargee.utils.wifi.LocalAddressProvider
import energy.chargee.utils.wifi.broadcastAddress
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.io.Buffer
import kotlinx.io.readString
import kotlin.time.Duration

class UdpBroadcastDiscovery(
    private val localAddressProvider: LocalAddressProvider,
    private val broadcastPort: Int,
    private val message: ByteArray,
    private val timeout: Duration,
) : DeviceDiscovery {

    override fun discover(): Flow<DiscoveredDevice> = flow {
        val localAddress = localAddressProvider.getLocalAddress() ?: return@flow
        val broadcastIpAddress = localAddress.broadcastAddress() ?: return@flow

        val selector = SelectorManager(Dispatchers.IO)
        // Setting broadcast = true lets this socket send to the broadcast address; replies arrive
        // on the same socket.
        val socket = aSocket(selector).udp().bind {
            broadcast = true
        }
        try {
            val buffer = Buffer()
            buffer.write(message)
            val address = InetSocketAddress(broadcastIpAddress, broadcastPort)
            socket.send(Datagram(buffer, address))

            // Collect replies until the timeout expires
            withTimeoutOrNull(timeout) {
                while (true) {
                    val response = socket.receive()
                    val text = response.packet.readString()
                    // Reply is comma-separated: first field is the IP address, third the model
                    val parts = text.split(",")
                    val ipAddress = parts.firstOrNull() ?: continue
                    val model = parts.getOrNull(2)

                    val metadata = model?.let { mapOf("model" to it) } ?: emptyMap()

                    emit(
                        DiscoveredDevice(
                            ipAddress = ipAddress,
                            metadata = metadata,
                        )
                    )
                }
            }
        } finally {
            // Also runs when the collector cancels or the timeout ends the loop; the socket is
            // closed before its selector.
            socket.close()
            selector.close()
        }
    }.flowOn(Dispatchers.IO)
}
