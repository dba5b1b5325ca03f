/*
 * Opens one TCP connection pinned to a chosen Android network and relays it to a loopback port for
 * the Dart side, driven by the "pcontrol/file_tunnel" method channel. An "open" call checks its
 * arguments and stores a Session in current. A worker then checks the route through
 * routes.snapshot, connects a socket on that network and reports a loopback ServerSocket port back
 * through the pending result. Dart must call "renew" within 750 ms of the last lease, and the
 * scheduled monitor re-checks the route every 200 ms. A lapse, a route change, pause or dispose
 * closes the session, which frees the busy slot on the main thread.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class FileWifiTunnel(
    context: Context,
    messenger: BinaryMessenger,
    private val routes: FileWifiRoutes,
) {
    private val manager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two threads: one runs Session.run, which ends by copying remote to local, and the other runs
     * the local-to-remote copy loop.
     */
    private val workers: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Runs each session's 200 ms poll.
     */
    private val monitor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val channel =
        MethodChannel(messenger, "pcontrol/file_tunnel")
    /**
     * These fields are volatile because the main thread, the worker threads, the monitor thread
     * and the network callbacks all read them.
     */
    @Volatile private var disposed = false
    @Volatile private var foreground = false
    @Volatile private var current: Session? = null

    init {
        channel.setMethodCallHandler(::handleCall)
    }

    private fun handleCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val arguments = call.arguments as? Map<*, *>
        val nonce = arguments?.get("session") as? String
        // Every call, including "renew" and "close", needs a 48-character lowercase hex nonce
        // under "session"; without one, even an unknown method gets "invalid" instead of
        // notImplemented.
        if (arguments == null || nonce == null || !nonce.matches(Regex("[a-f0-9]{48}")))
            return result.error("invalid", "Geçersiz dosya bağlantısı.", null)

        when (call.method) {
            "open" -> {
                val local = arguments["local"] as? String
                val peer = arguments["peer"] as? String
                val token = arguments["interface"] as? String
                val port = arguments["port"] as? Int
                // The checks run in this order: foreground state, then the busy slot, then the
                // arguments.
                if (disposed || !foreground)
                    return result.error(
                        "closed",
                        "Dosya bağlantısı ön planda kullanılabilir.",
                        null,
                    )
                if (current != null)
                    return result.error(
                        "busy",
                        "Bir dosya bağlantısı zaten açık.",
                        null,
                    )
                // Exactly five keys are accepted: session, local, peer, interface and port. Any
                // extra key fails the size check even if the named ones are valid.
                if (
                    arguments.size != 5 || local == null || peer == null ||
                    token == null || token.length > 160 ||
                    !token.startsWith("android:") || port == null ||
                    port !in 1..65535
                )
                    return result.error("invalid", "Geçersiz dosya bağlantısı.", null)
                // The result is left unanswered here; the Session later sends either success with
                // the bridge port or the "closed" error, and only one of them is ever sent.
                val session = Session(nonce, local, peer, token, port, result)
                // current is set before the worker starts, so a second "open" in the meantime gets
                // "busy".
                current = session
                session.startMonitor()
                workers.execute { session.run() }
            }
            "renew" -> {
                if (disposed || !foreground || arguments.size != 1)
                    return result.success(false)
                // Only the matching session can be renewed; an expired lease makes renew close
                // that session and return false.
                result.success(
                    current?.takeIf { nonce == it.nonce }?.renew() ?: false,
                )
            }
            "close" -> {
                if (arguments.size != 1) return result.success(false)
                // With no matching session this reports true. With a match it returns whether
                // every resource closed and both copy loops had ended.
                result.success(
                    current?.takeIf { nonce == it.nonce }?.close() ?: true,
                )
            }
            else -> result.notImplemented()
        }
    }

    /**
     * This has no effect after dispose, so a disposed tunnel cannot accept "open" again.
     */
    fun resume() {
        if (!disposed) foreground = true
    }

    fun pause() {
        foreground = false
        current?.close()
    }

    /**
     * disposed is set before pause so that live(), poll and "open" all fail from this point on.
     */
    fun dispose() {
        disposed = true
        pause()
        channel.setMethodCallHandler(null)
        monitor.shutdownNow()
        workers.shutdownNow()
    }

    private inner class Session(
        val nonce: String,
        private val localText: String,
        private val peerText: String,
        private val token: String,
        private val port: Int,
        private val result: MethodChannel.Result,
    ) {
        /**
         * closed is only ever set, never cleared. running starts at 1 for run itself and goes up
         * by one for the second copy loop.
         */
        private val closed = AtomicBoolean(false)
        private val replied = AtomicBoolean(false)
        private val running = AtomicInteger(1)
        private val resources = mutableListOf<Closeable>()
        /**
         * This is the route snapshot taken when run starts; poll compares each new snapshot with
         * it.
         */
        @Volatile private var baseline: FileWifiSnapshot? = null
        /**
         * This is the time of the last passed route check. live() needs it to be under 500 ms old,
         * so a missed or delayed 200 ms poll makes check() fail in the copy loops.
         */
        @Volatile private var verified = 0L
        // The session expires unless the caller renews it in time.
        @Volatile private var lease = SystemClock.elapsedRealtime() + 750L
        private var pollTask: ScheduledFuture<*>? = null

        /**
         * This holds the same lock as close, so no poll task is scheduled after close has
         * cancelled it.
         */
        fun startMonitor() = synchronized(resources) {
            if (!closed.get()) {
                pollTask = monitor.scheduleWithFixedDelay(
                    ::poll,
                    200L,
                    200L,
                    TimeUnit.MILLISECONDS,
                )
            }
        }

        /**
         * The factory runs and the resource is registered under the lock. After close the factory
         * is never called, so nothing made later escapes cleanup.
         */
        private fun <T : Closeable> acquire(factory: () -> T): T = synchronized(resources) {
            if (closed.get()) throw IOException("closed")
            factory().also(resources::add)
        }

        /**
         * Example: the lease ends at 1750; a renew at 1600 moves it to 2350, but a renew at 1800
         * closes the session.
         */
        fun renew(): Boolean {
            if (closed.get() || SystemClock.elapsedRealtime() >= lease)
            {
                close()
                return false
            }
            lease = SystemClock.elapsedRealtime() + 750L
            return true
        }

        // True while the lease holds and the route was verified recently.
        private fun live(): Boolean {
            // Example: verified at 1000 keeps the session live until 1499, as long as the lease
            // holds.
            val now = SystemClock.elapsedRealtime()
            return !closed.get() && !disposed && foreground &&
                now < lease && baseline != null && now >= verified &&
                now - verified < 500L
        }

        /**
         * The monitor calls this, and so do the network callbacks. Before baseline is set, it only
         * checks the lease and the foreground state.
         */
        fun poll() {
            try {
                if (closed.get()) return
                if (
                    SystemClock.elapsedRealtime() >= lease ||
                    !foreground || disposed
                ) {
                    close()
                    return
                }
                val proof = baseline ?: return
                // A null snapshot also differs from the baseline, so losing the route closes the
                // session.
                if (routes.snapshot(localText, peerText) != proof) {
                    close()
                    return
                }
                verified = SystemClock.elapsedRealtime()
            } catch (_: Exception) {
                close()
            }
        }

        private fun check() {
            if (!live()) throw IOException("closed")
        }

        /**
         * close may run many times from any thread. Each call retries the resources that threw
         * before, and it reports release only when none remain and running is 0.
         */
        fun close(): Boolean {
            closed.set(true)
            val released = synchronized(resources) {
                // cancel(false) lets a poll that is already running finish; that poll sees closed
                // and returns.
                pollTask?.cancel(false)
                pollTask = null
                // Resources that throw on close are kept, so a later close call tries them again.
                resources
                    .filter {
                        try {
                            it.close()
                            false
                        } catch (_: Exception) {
                            true
                        }
                    }
                    .also { remaining ->
                        resources.clear()
                        resources.addAll(remaining)
                    }
                resources.isEmpty() && running.get() == 0
            }
            // The result and current are handled on the main thread. current is cleared only once
            // fully released, so a session still draining keeps later opens busy.
            main.post {
                if (released && current === this) current = null
                if (replied.compareAndSet(false, true)) {
                    try {
                        result.error("closed", "Dosya bağlantısı kapandı.", null)
                    } catch (_: Exception) {
                    }
                }
            }
            return released
        }

        fun run() {
            try {
                if (closed.get()) return
                val proof = routes.snapshot(localText, peerText)
                    ?: throw IOException("network")
                // The route must belong to the interface token that Dart passed.
                if (proof.token != token) throw IOException("network")
                baseline = proof
                verified = SystemClock.elapsedRealtime()
                check()
                // A change of default network or the loss of the pinned network closes the
                // session; changes to capabilities or links trigger an immediate poll.
                val networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (network != proof.network) close()
                    }
                    override fun onLost(network: Network) {
                        if (network == proof.network) close()
                    }
                    override fun onCapabilitiesChanged(
                        network: Network,
                        capabilities: NetworkCapabilities,
                    ) = poll()
                    override fun onLinkPropertiesChanged(
                        network: Network,
                        linkProperties: LinkProperties,
                    ) = poll()
                }
                // Wrapping the registration as a Closeable makes close unregister the callback.
                acquire {
                    manager.registerDefaultNetworkCallback(networkCallback)
                    Closeable { manager.unregisterNetworkCallback(networkCallback) }
                }
                val remote = acquire { Socket() }
                // bindSocket routes traffic over the checked network; the local address is bound
                // with an ephemeral port.
                proof.network.bindSocket(remote)
                remote.bind(InetSocketAddress(proof.local, 0))
                remote.setTcpNoDelay(true)
                // The 200 ms timeout lets the blocked reads wake up and run check() regularly.
                remote.soTimeout = 200
                check()
                remote.connect(InetSocketAddress(proof.peer, port), 3_000)
                // After connecting, both endpoints and the route are checked again against the
                // snapshot.
                if (
                    remote.localAddress != proof.local ||
                    remote.inetAddress != proof.peer ||
                    remote.port != port || remote.localPort == 0 ||
                    routes.snapshot(localText, peerText) != proof
                ) throw IOException("network")
                verified = SystemClock.elapsedRealtime()
                check()
                // Loopback listener the app side connects to.
                val bridge = acquire {
                    // Port 0 and a backlog of 1 give an ephemeral, loopback-only listener.
                    ServerSocket(0, 1, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
                }
                // If no client connects within 8 s, accept throws and the outer catch closes the
                // session.
                bridge.soTimeout = 8_000
                // Success is sent only if the session is still live and current and nothing was
                // sent yet; otherwise close sends the error.
                main.post {
                    if (
                        live() && current === this &&
                        replied.compareAndSet(false, true)
                    ) {
                        result.success(
                            proof.message() + mapOf<String, Any?>(
                                "session" to nonce,
                                "port" to bridge.localPort,
                            ),
                        )
                    }
                }
                val local = acquireAccepted(bridge)
                // The listener is closed after the first accept so no second client can attach.
                bridge.close()
                local.soTimeout = 200
                local.tcpNoDelay = true
                // The local client must first send the session nonce followed by a newline.
                val localInput = local.getInputStream()
                val expected = "$nonce\n".toByteArray(Charsets.US_ASCII)
                val received = ByteArray(expected.size)
                val nonceDeadline = SystemClock.elapsedRealtime() + 2_000
                var receivedBytes = 0
                // The loop reads until it has all 49 bytes (48 hex characters and a newline). Each
                // 200 ms timeout retries after check(), and the whole wait is limited to 2 s.
                while (receivedBytes < received.size) {
                    check()
                    if (SystemClock.elapsedRealtime() >= nonceDeadline) throw IOException("timeout")
                    try {
                        val read = localInput.read(
                            received,
                            receivedBytes,
                            received.size - receivedBytes,
                        )
                        if (read < 0) throw IOException("closed")
                        receivedBytes += read
                    } catch (_: SocketTimeoutException) {
                    }
                }
                // The nonce is compared with a time-constant comparison.
                if (!MessageDigest.isEqual(expected, received)) throw IOException("nonce")
                check()

                // Each copy loop checks liveness before every read and every write; on a timeout
                // it loops again, and at end of stream it returns.
                fun copy(input: Socket, output: Socket) {
                    val source = input.getInputStream()
                    val destination = output.getOutputStream()
                    val bytes = ByteArray(65_536)
                    while (true) {
                        check()
                        val read = try {
                            source.read(bytes)
                        } catch (_: SocketTimeoutException) {
                            continue
                        }
                        if (read < 0) return
                        check()
                        destination.write(bytes, 0, read)
                    }
                }
                // running is raised before the handoff; if execute throws, the count is undone
                // before rethrowing.
                running.incrementAndGet()
                try {
                    workers.execute {
                        try {
                            copy(local, remote)
                        } catch (_: Exception) {
                        } finally {
                            running.decrementAndGet()
                            // When either direction ends, the whole session closes, which ends the
                            // other direction too.
                            close()
                        }
                    }
                } catch (error: Exception) {
                    running.decrementAndGet()
                    throw error
                }
                copy(remote, local)
            } catch (_: Exception) {
            } finally {
                // This releases run's own count, so close can report full release only after both
                // loops are done.
                running.decrementAndGet()
                close()
            }
        }

        /**
         * accept blocks, so it runs outside the lock. If close ran in the meantime, registering
         * the socket and calling close again frees it.
         */
        private fun acquireAccepted(bridge: ServerSocket): Socket {
            val socket = bridge.accept()
            synchronized(resources) {
                resources.add(socket)
                if (closed.get()) {
                    close()
                    throw IOException("closed")
                }
            }
            return socket
        }
    }

}
