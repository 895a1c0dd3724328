/*
 * Command-line runner that wires UDP broadcast discovery to the named interface and prints each
 * device as it arrives.
 */
package energy.chargee.example

import energy.chargee.core.di.*
import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.discovery.udpbroadcast.udpBroadcastDiscoveryModule
import energy.chargee.utils.wifi.*
import kotlinx.coroutines.runBlocking

/** Prints each device that answers. Args: <interface> <port> <message> */
fun main(args: Array<String>) = runBlocking {
    val injector = Injector(
        udpBroadcastDiscoveryModule,
        module { factoryWithParameters<LocalAddressProvider> { NetworkInterfaceLocalAddressProvider(args[0]) } },
    )
    // Missing arguments or a non-numeric port throw, since args are indexed and parsed without
    // checks.
    injector.get<DeviceDiscovery>("udp-broadcast", args[1].toInt(), args[2].toByteArray()).discover().collect { println(it) }
}
