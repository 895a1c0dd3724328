/*
 * Discovery is a flow of found devices, each an IP address with string metadata.
 */
package energy.chargee.discovery.core

import kotlinx.coroutines.flow.Flow

interface DeviceDiscovery {
    fun discover(): Flow<DiscoveredDevice>
}

data class DiscoveredDevice(val ipAddress: String, val metadata: Map<String, String>)
