/*
 * Holds the result of a successful route probe; message flattens it into the string-keyed map
 * returned over the method channel.
 */
package dev.dallaren.pc_kontrol

import android.net.Network
import java.net.Inet4Address

data class FileWifiSnapshot(
  val network: Network,
  val local: Inet4Address,
  val peer: Inet4Address,
  val token: String,
  val prefix: Int,
) {
  fun message(): Map<String, Any> =
    mapOf(
      "interface" to token,
      "local" to local.hostAddress!!,
      "peer" to peer.hostAddress!!,
      "prefix" to prefix,
    )
}
