/*
 * Checks UDP broadcast discovery over loopback, where a local socket plays the device: it reads
 * the probe and answers twice, and discovery, given that socket's port, must return both parsed
 * replies and then complete. Further checks cover an unknown interface and the broadcast-address
 * helper.
 */
package energy.chargee.discovery.udpbroadcast

import energy.chargee.core.di.*
import energy.chargee.discovery.core.*
import energy.chargee.utils.wifi.*
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.toList
import kotlin.test.*
import kotlin.time.Duration.Companion.seconds

class UdpBroadcastDiscoveryTest {
    @Test
    fun discoversEveryReplyToTheBroadcast() = runBlocking {
        val injector = Injector(
            udpBroadcastDiscoveryModule,
            module { factoryWithParameters<LocalAddressProvider> { NetworkInterfaceLocalAddressProvider("lo") } },
        )
        DatagramSocket().use { device ->
            val received = async(Dispatchers.IO) {
                val packet = DatagramPacket(ByteArray(64), 64)
                device.receive(packet)
                // The expected list shows the format: the first comma field becomes the address,
                // the third the model, and a bare address gives empty metadata.
                for (reply in listOf("127.0.0.1,SN1,Box", "127.0.0.2")) {
                    device.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
                }
                String(packet.data, 0, packet.length)
            }
            // The parameters are positional: the listening port, the probe bytes and a duration,
            // under the module's "udp-broadcast" name.
            val devices = injector.get<DeviceDiscovery>("udp-broadcast", device.localPort, "HI".toByteArray(), 1.seconds)
                .discover().toList()
            val expected = listOf(DiscoveredDevice("127.0.0.1", mapOf("model" to "Box")), DiscoveredDevice("127.0.0.2", emptyMap()))
            assertEquals(expected, devices)
            assertEquals("HI", received.await())
        }
    }

    @Test
    fun discoversNothingWithoutLocalAddress() = runBlocking {
        val provider = NetworkInterfaceLocalAddressProvider("no-such-interface")
        // With no local address, discovery must emit nothing and still finish.
        assertEquals(emptyList(), UdpBroadcastDiscovery(provider, 9, byteArrayOf(1), 1.seconds).discover().toList())
    }

    @Test
    fun broadcastAddressSetsHostBitsOfIpv4Only() {
        assertEquals("192.168.1.255", LocalAddress("192.168.1.23", 24).broadcastAddress())
        // An IPv6 text fails the numeric split, so the result is null.
        assertNull(LocalAddress("fe80::1", 64).broadcastAddress())
    }
}
