/*
 * Bridges a Flutter method channel to Android Credential Manager, so Dart code can request a
 * Google ID token, clear stored credential state, or cancel a request. Each signIn or clear call
 * checks its arguments and then wraps its channel reply in an Operation. That Operation becomes
 * the single pending request, and any second request made while one is pending is refused with
 * "busy". Credential Manager callbacks are posted to the main looper, and Operation makes sure
 * each reply is sent at most once, whether the request ends by success, failure, cancellation or
 * dispose. dispose must be called when the engine goes away, so that later calls are rejected and
 * the pending request is ended.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.MutableContextWrapper
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class GoogleIdentity(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(
        messenger,
        "dev.dallaren/google_identity"
    )
    private val manager = CredentialManager.create(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts Credential Manager callbacks to the main thread, the same thread the channel handler
     * runs on, so pending is read and written from one thread.
     */
    private val executor = Executor { command -> handler.post(command) }
    /**
     * Holds at most one sign-in or clear request in flight; it is set before the async call starts
     * and cleared by Operation when that request completes.
     */
    private var pending: Operation? = null
    /**
     * Once true, every incoming call is answered with "closed" instead of starting work.
     */
    private var disposed = false

    init {
        channel.setMethodCallHandler { call, result ->
            if (disposed) {
                result.error(
                    "closed",
                    "Hesap seçimi kapatıldı.",
                    null
                )
                return@setMethodCallHandler
            }
            when (call.method) {
                "signIn" -> signIn(call, result)
                "clear" -> clear(call, result)
                "cancel" -> {
                    // Only the operation started with the same nonce is cancelled.
                    val op = pending
                    // A cancel whose nonce does not match, or one that arrives when nothing is
                    // pending, still replies success and so acts as a no-op.
                    if (op != null && op.nonce == call.argument<String>("nonce")) {
                        op.cancel()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Ends the pending request with a null reply before detaching the handler, so Dart is not left
     * waiting on an unanswered call.
     */
    fun dispose() {
        disposed = true
        pending?.cancel()
        channel.setMethodCallHandler(null)
    }

    private fun signIn(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val clientId = call.argument<String>("clientId")
        val nonce = call.argument<String>("nonce")
        // clientId must be at most 256 characters and end in .apps.googleusercontent.com, with a
        // prefix of letters, digits, '_' or '-'; nonce must be 32 to 128 such characters, so a
        // 43-character base64url string passes.
        if (clientId == null ||
            clientId.length > 256 ||
            !clientId.matches(Regex("^[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com$")) ||
            nonce == null ||
            !nonce.matches(Regex("^[A-Za-z0-9_-]{32,128}$"))
        ) {
            result.error(
                "invalid",
                "Google giriş yapılandırması geçersiz.",
                null
            )
            return
        }
        // This check comes after validation, so an invalid request is reported as "invalid" even
        // while another request is pending.
        if (pending != null) {
            result.error(
                "busy",
                "Hesap seçimi sürüyor.",
                null
            )
            return
        }
        val operation = Operation(nonce, result)
        // pending is set before getCredentialAsync, so a cancel that arrives before any callback
        // can find and end this operation.
        pending = operation
        try {
            val option = GetSignInWithGoogleOption.Builder(clientId)
                .setNonce(nonce)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            // operation.signal lets Operation.cancel abort the system request after Dart has
            // already been answered.
            manager.getCredentialAsync(
                MutableContextWrapper(activity),
                request,
                operation.signal,
                executor,
                object : CredentialManagerCallback<
                    GetCredentialResponse,
                    GetCredentialException
                    > {
                    override fun onResult(
                        response: GetCredentialResponse
                    ) {
                        try {
                            val credential = response.credential
                            // Only a Google ID token credential is accepted; any other credential
                            // type ends with the generic google_unavailable error.
                            if (credential !is CustomCredential ||
                                credential.type !=
                                GoogleIdTokenCredential
                                    .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            ) {
                                operation.fail()
                                return
                            }
                            val token = GoogleIdTokenCredential
                                .createFrom(credential.data)
                                .idToken
                            // A token longer than 8,192 characters is failed instead of being
                            // passed to Dart.
                            if (token.length > 8_192) {
                                operation.fail()
                                return
                            }
                            // The nonce is echoed back so Dart can match the token to the request
                            // it sent.
                            operation.finish(
                                mapOf(
                                    "idToken" to token,
                                    "nonce" to nonce
                                )
                            )
                        } catch (_: Exception) {
                            operation.fail()
                        }
                    }

                    override fun onError(
                        error: GetCredentialException
                    ) {
                        // A cancelled chooser is reported as success with null rather than as an
                        // error, so Dart can tell a cancellation apart from a failure.
                        if (error is
                            GetCredentialCancellationException
                        ) {
                            operation.finish(null)
                        } else {
                            operation.fail()
                        }
                    }
                }
            )
        } catch (_: Exception) {
            // If starting the request throws, pending was already set to this operation, and
            // fail() clears it again.
            operation.fail()
        }
    }

    private fun clear(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val nonce = call.argument<String>("nonce")
        if (nonce == null ||
            !nonce.matches(Regex("^[A-Za-z0-9_-]{32,128}$"))
        ) {
            result.error("invalid", "Geçersiz temizleme isteği.", null)
            return
        }
        // clear shares the single pending slot with signIn, so a clear and a sign-in cannot
        // overlap.
        if (pending != null) {
            result.error("busy", "Hesap seçimi sürüyor.", null)
            return
        }
        val operation = Operation(nonce, result)
        pending = operation
        try {
            manager.clearCredentialStateAsync(
                ClearCredentialStateRequest(),
                operation.signal,
                executor,
                object : CredentialManagerCallback<
                    Void?,
                    ClearCredentialException
                    > {
                    override fun onResult(
                        value: Void?
                    ) {
                        operation.finish(null)
                    }

                    override fun onError(
                        error: ClearCredentialException
                    ) {
                        operation.fail()
                    }
                }
            )
        } catch (_: Exception) {
            operation.fail()
        }
    }

    /**
     * Declared inner so finish and fail can clear the outer pending field, but only while it still
     * refers to this instance.
     */
    private inner class Operation(
        val nonce: String,
        private val reply: MethodChannel.Result
    ) {
        val signal = CancellationSignal()
        /**
         * The first of finish, fail or cancel wins the compareAndSet; any later call, such as a
         * system callback after cancel, returns without replying a second time.
         */
        private val completed = AtomicBoolean(false)

        fun finish(value: Any?) {
            if (!completed.compareAndSet(false, true)) return
            if (pending === this) pending = null
            reply.success(value)
        }

        fun fail() {
            if (!completed.compareAndSet(false, true)) return
            if (pending === this) pending = null
            reply.error(
                "google_unavailable",
                "Google hesap seçimi tamamlanamadı.",
                null
            )
        }

        /**
         * Replies null before cancelling the signal, so Dart gets its answer at once, and the
         * error the cancelled request may report later is ignored.
         */
        fun cancel() {
            finish(null)
            signal.cancel()
        }
    }
}
