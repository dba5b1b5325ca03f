/*
 * Tests the Wi-Fi probe and the file tunnel, with Robolectric's connectivity shadow setting the
 * active network. probeIpv4 answers with an interface id, both addresses and the prefix when all
 * of these hold: both addresses are distinct usable hosts of the same directly routed subnet, on
 * Wi-Fi without a VPN. In every other case it answers null. The tunnel channel then opens a
 * loopback port and checks the client's nonce line. It relays to the computer's port on the probed
 * interface while the activity is in the foreground. It must be renewed, and it ends on expiry,
 * close, pause or a route change.
 */
package dev.dallaren.pc_kontrol

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The phone is on a Wi-Fi network that the run's test host joins (.ci/test-host): the phone's
 * address 10.231.77.1, the computer's 10.231.77.2 in its own network namespace, echoing on 7070.
 */
class FileWifiTest : Dart() {
  private val local = "10.231.77.1"
  private val peer = "10.231.77.2"
  /**
   * A 48-character session value, also sent by the client as its first line.
   */
  private val nonce = "5e55".repeat(12)
  private val manager get() = activity.getSystemService(ConnectivityManager::class.java)!!

  /** Makes the active network one with these transports, the phone's address and a route to the subnet. */
  private fun network(address: String = "$local/24", gateway: String? = null, vararg transports: Int = intArrayOf(NetworkCapabilities.TRANSPORT_WIFI)) {
    // The active network info is set first because the capabilities and link properties below are
    // attached to manager.activeNetwork.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    for (transport in transports) shadowOf(capabilities).addTransportType(transport)
    // NOT_VPN is added for every transport set; the VPN case is expressed only by adding the VPN
    // transport.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    val link = LinkAddress(address)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    shadowOf(manager).setLinkProperties(manager.activeNetwork, LinkProperties().apply {
      interfaceName = "wlan0"
      addLinkAddress(link)
      // A route to the address's own prefix; passing a gateway makes it an indirect route, which
      // the probe refuses.
      addRoute(RouteInfo(IpPrefix(link.address, link.prefixLength), gateway?.let(InetAddress::getByName), "wlan0", RouteInfo.RTN_UNICAST))
    })
  }

  private fun probe(vararg arguments: Pair<String, Any?>) = call("pcontrol/file_wifi", "probeIpv4", mapOf(*arguments)).value as Map<*, *>?

  private fun open(route: Map<*, *>?, vararg changes: Pair<String, Any?>) =
    call("pcontrol/file_tunnel", "open", mapOf("session" to nonce, "local" to local, "peer" to peer, "interface" to route?.get("interface"), "port" to 7070) + changes)

  private fun tunnel(name: String, vararg arguments: Pair<String, Any?>) = call("pcontrol/file_tunnel", name, mapOf("session" to nonce, *arguments))

  private fun client(port: Any?) = Socket("127.0.0.1", port as Int).apply { soTimeout = 5000; getOutputStream().write("$nonce\n".toByteArray()) }

  /** Whether the tunnel ended the client's connection. */
  private fun ended(client: Socket) = try { client.getInputStream().read() == -1 } catch (_: SocketTimeoutException) { false } catch (_: IOException) { true }

  private fun echoes(client: Socket, message: String) {
    client.getOutputStream().write(message.toByteArray())
    assertEquals(message, String(client.getInputStream().readNBytes(message.length)))
  }

  /** Lets Robolectric's clock run on, in steps the route monitor keeps up with. */
  private fun elapse(milliseconds: Long) = repeat((milliseconds / 150).toInt()) { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(150)); Thread.sleep(250) }

  @Test fun probeAnswersADirectWifiRoute() {
    start()
    network()
    // The interface id combines the network handle and the interface name.
    assertEquals(mapOf("interface" to "android:${manager.activeNetwork!!.networkHandle}:wlan0", "local" to local, "peer" to peer, "prefix" to 24),
      probe("local" to local, "peer" to peer))
    // Refused pairs: a local address off the link, loopback, a peer with a leading zero, a peer
    // outside the /24, the network and broadcast addresses, and the phone's own address as peer.
    for ((from, to) in listOf("8.8.8.8" to peer, "127.0.0.1" to peer, local to "010.231.77.2", local to "10.231.78.2", local to "10.231.77.0", local to "10.231.77.255", local to local)) {
      assertNull(probe("local" to from, "peer" to to))
    }
    // An extra argument makes the probe answer null.
    assertNull(probe("local" to local, "peer" to peer, "extra" to 1))
    network("10.231.77.0/31")
    // On a /31 both addresses are usable hosts, so .0 and .1 are accepted with prefix 31.
    assertEquals(31, probe("local" to "10.231.77.0", "peer" to "10.231.77.1")?.get("prefix"))
  }

  @Test fun probeRefusesGatewaysVpnsAndCellular() {
    start()
    network(gateway = "10.231.77.254")
    assertNull(probe("local" to local, "peer" to peer))
    network(transports = intArrayOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN))
    assertNull(probe("local" to local, "peer" to peer))
    network(transports = intArrayOf(NetworkCapabilities.TRANSPORT_CELLULAR))
    assertNull(probe("local" to local, "peer" to peer))
  }

  @Test fun tunnelRelaysToTheComputerWhileRenewed() {
    start()
    network()
    val route = probe("local" to local, "peer" to peer)!!
    val opened = open(route).value as Map<*, *>
    // The open reply repeats the probed route and adds the session and the loopback port.
    assertEquals(route + mapOf("session" to nonce, "port" to opened["port"]), opened)
    val client = client(opened["port"])
    echoes(client, "merhaba")
    elapse(600)
    // After 600 ms a renewal keeps the session alive: it still relays 600 ms later but has ended
    // 1500 ms after the renewal.
    assertEquals(true, tunnel("renew").value)
    elapse(600)
    echoes(client, "tekrar")
    elapse(900)
    assertTrue(ended(client))
  }

  @Test fun routeChangeEndsTheSessionAndCloseTellsWhenItIsReleased() {
    start()
    network()
    val client = client((open(probe("local" to local, "peer" to peer)).value as Map<*, *>)["port"])
    echoes(client, "x")
    // A second open while a session exists answers busy, even without a route.
    assertEquals("busy", open(null).kind)
    // The first answer is false unless the relay threads already unwound after their sockets closed; true follows once they have.
    tunnel("close")
    assertTrue(ended(client))
    until { tunnel("close").value == true }
    assertEquals(true, tunnel("close").value)
    idle()
    // Once close has settled, a new session can open on the same route.
    val again = client((open(probe("local" to local, "peer" to peer)).value as Map<*, *>)["port"])
    // Widening the link to /16 changes the route the session was opened on, which ends it.
    network("$local/16")
    assertTrue(ended(again))
  }

  @Test fun openNeedsTheForegroundValidArgumentsAndTheProbedRoute() {
    start()
    network()
    val route = probe("local" to local, "peer" to peer)
    // A malformed session or a zero port is refused as invalid.
    assertEquals("invalid", open(route, "session" to "X").kind)
    assertEquals("invalid", open(route, "port" to 0).kind)
    // An interface that differs from the probed one answers closed.
    assertEquals("closed", open(route, "interface" to "android:1:wlan1").kind)
    controller.pause()
    // In the background, an otherwise valid open answers closed.
    assertEquals("closed", open(route).kind)
    controller.resume()
    val client = client((open(route).value as Map<*, *>)["port"])
    // Pausing ends an open session, and the client sees its connection ended.
    controller.pause()
    assertTrue(ended(client))
  }
}
