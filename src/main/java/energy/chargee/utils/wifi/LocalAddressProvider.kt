/*
 * Finds this machine's IPv4 address and subnet prefix, either on one named interface or on every
 * interface that is up and not loopback, and derives the subnet's directed broadcast address from
 * it.
 */
package energy.chargee.utils.wifi

import java.net.Inet4Address
import java.net.NetworkInterface

/** This device's IPv4 address on the local network and its subnet's prefix length. */
data class LocalAddress(val ipAddress: String, val prefixLength: Int)

interface LocalAddressProvider {
    fun getLocalAddress(): LocalAddress?
}

/** The subnet's directed broadcast address; null when ipAddress is not IPv4. */
fun LocalAddress.broadcastAddress(): String? {
    // The return inside map leaves the whole function, so any non-numeric part yields null.
    val octets = ipAddress.split(".").map { it.toIntOrNull() ?: return null }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return null
    val address = octets.fold(0L) { acc, octet -> acc shl 8 or octet.toLong() } or (0xFFFFFFFFL ushr prefixLength)
    return (24 downTo 0 step 8).joinToString(".") { "${address shr it and 255}" }
}

class NetworkInterfaceLocalAddressProvider(private val interfaceName: String? = null) : LocalAddressProvider {
    override fun getLocalAddress(): LocalAddress? {
        // An unknown interface name gives an empty list, and so a null result.
        val interfaces = if (interfaceName != null) listOfNotNull(NetworkInterface.getByName(interfaceName))
        else NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        // IPv6 addresses are skipped and the first IPv4 one wins.
        return interfaces.flatMap { it.interfaceAddresses }.firstOrNull { it.address is Inet4Address }
            ?.let { LocalAddress(it.address.hostAddress, it.networkPrefixLength.toInt()) }
    }
}
