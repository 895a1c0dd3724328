/*
 * Registers a factory named "udp-broadcast" that builds the UDP broadcast discovery from
 * positional parameters: the port at index 0, the message bytes at index 1, and an optional
 * timeout at index 2 that falls back to ten seconds.
 */
package energy.chargee.discovery.udpbroadcast

import energy.chargee.core.di.Module
import energy.chargee.core.di.module
import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.utils.wifi.LocalAddressProvider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val udpBroadcastDiscoveryModule: Module = module {
    factoryWithParameters<DeviceDiscovery>(name = "udp-broadcast") { parameters ->
        UdpBroadcastDiscovery(
            get<LocalAddressProvider>(),
            parameters.get<Int>(0),
            parameters.get<ByteArray>(1),
            parameters.getOrNull<Duration>(2) ?: 10.seconds,
        )
    }
}
