/*
 * Answers the Flutter channel method probeIpv4 by deciding whether a given local and peer private
 * IPv4 address share a directly attached Wi-Fi subnet on the active network. The handler passes
 * both strings to snapshot, which parses them with literal, checks transports, subnet membership
 * and the longest matching route, then re-reads network state before building a FileWifiSnapshot.
 * Any rejection or thrown exception is reported as a null success, and other method names get
 * notImplemented. dispose detaches the handler.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.InetAddress

class FileWifiRoutes(
  context: Context,
  messenger: BinaryMessenger,
) {
  private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val channel = MethodChannel(messenger, "pcontrol/file_wifi")

  init {
    channel.setMethodCallHandler { call, result ->
      if (call.method != "probeIpv4") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      try {
        // Arguments must be a map of exactly two entries; any other shape is answered with null
        // rather than an error.
        val args = call.arguments as? Map<*, *> ?: run {
          result.success(null)
          return@setMethodCallHandler
        }
        if (args.size != 2) {
          result.success(null)
          return@setMethodCallHandler
        }
        result.success(snapshot(args["local"] as? String, args["peer"] as? String)?.message())
      } catch (_: Exception) {
        result.success(null)
      }
    }
  }

  // Resolves a direct, gateway-less Wi-Fi route from the local address to the peer on the active network.
  internal fun snapshot(localText: String?, peerText: String?): FileWifiSnapshot? {
    val local = literal(localText) ?: return null
    val peer = literal(peerText) ?: return null
    if (local == peer) {
      return null
    }
    val network = manager.activeNetwork ?: return null
    val capabilities = manager.getNetworkCapabilities(network) ?: return null
    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    ) {
      return null
    }
    // Networks that also carry cellular, Ethernet or Bluetooth transports, or that lack NOT_VPN,
    // are refused, so only a plain Wi-Fi link passes.
    if (
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
      !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    ) {
      return null
    }
    val properties = manager.getLinkProperties(network) ?: return null
    val iface = properties.interfaceName ?: return null
    val linkAddress = properties.linkAddresses.find { it.address == local } ?: return null
    if (linkAddress.prefixLength !in 1..31) {
      return null
    }
    // For prefix 24 the Long shift gives 0xFFFFFFFF00, trimmed to 0xFFFFFF00, and host becomes
    // 0xFF.
    val mask = (0xFFFFFFFFL shl (32 - linkAddress.prefixLength)) and 0xFFFFFFFFL
    val host = mask.inv() and 0xFFFFFFFFL
    if ((number(local) and mask) != (number(peer) and mask)) {
      return null
    }
    // Outside /31 links, reject network and broadcast addresses.
    if (
      linkAddress.prefixLength != 31 &&
      listOf(number(local), number(peer)).any { value ->
        val masked = value and host
        masked == 0L || masked == host
      }
    ) {
      return null
    }
    // Longest-prefix match among the routes that cover the peer.
    val route = properties.routes
      .filter { it.matches(peer) }
      .maxByOrNull { it.destination.prefixLength } ?: return null
    // The route type is only checked from API 33. The route must have no gateway, must not be a
    // default route and must use the same interface. The re-reads confirm that the active network,
    // its link properties and its capabilities still equal the earlier reads.
    if ((Build.VERSION.SDK_INT < 33 || route.type == RouteInfo.RTN_UNICAST) &&
      !route.hasGateway() &&
      route.destination.prefixLength != 0 &&
      route.`interface` == iface &&
      manager.activeNetwork == network &&
      manager.getLinkProperties(network) == properties &&
      manager.getNetworkCapabilities(network) == capabilities
    ) {
      return FileWifiSnapshot(network, local, peer, "android:${network.networkHandle}:$iface", linkAddress.prefixLength)
    }
    return null
  }

  // Parses a dotted IPv4 literal, accepting only private and link-local ranges.
  private fun literal(text: String?): Inet4Address? {
    val value = text ?: return null
    if (!Regex("""(?:0|[1-9][0-9]{0,2})(?:\.(?:0|[1-9][0-9]{0,2})){3}""").matches(value)) {
      return null
    }
    val bytes = value.split('.').map { part ->
      val number = part.toInt()
      // The regex admits values up to 999, so the byte range is checked here. return null leaves
      // literal from inside the inline map.
      if (number > 255) {
        return null
      }
      number
    }
    val private =
      bytes[0] == 10 ||
        (bytes[0] == 172 && bytes[1] in 16..31) ||
        (bytes[0] == 192 && bytes[1] == 168) ||
        (bytes[0] == 169 && bytes[1] == 254)
    if (!private) {
      return null
    }
    return InetAddress.getByAddress(bytes.map { it.toByte() }.toByteArray()) as Inet4Address
  }

  private fun number(value: Inet4Address): Long =
    value.address.fold(0L) { total, byte -> (total shl 8) or (byte.toLong() and 0xFF) }

  fun dispose() {
    channel.setMethodCallHandler(null)
  }
}
