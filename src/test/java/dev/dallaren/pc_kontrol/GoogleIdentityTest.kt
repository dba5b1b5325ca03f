/*
 * Tests the sign-in channel with the framework credential service hidden, so androidx.credentials
 * uses the provider named in the manifest. signIn takes a client id and a nonce. It answers with
 * the nonce and an ID token whose payload names that client as audience and carries the nonce.
 * Only one request runs at a time, and cancel ends it only when given the matching nonce.
 * Destroying the activity answers a running request with null.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowServiceManager

class GoogleIdentityTest : Dart() {
  private val channel = "dev.dallaren/google_identity"
  private val clientId = "1234-abcd.apps.googleusercontent.com"
  private val nonce = "n".repeat(40)

  /** A device without the framework's credential service: androidx.credentials takes the manifest's provider. */
  @Before fun withoutFrameworkCredentials() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

  private fun signIn(id: String = clientId, once: String = nonce) = send(channel, "signIn", mapOf("clientId" to id, "nonce" to once))

  @Test fun signInAnswersATokenForTheRequestAndClearSucceeds() {
    start()
    val answer = await(signIn()).value as Map<*, *>
    assertEquals(nonce, answer["nonce"])
    // The token's middle part is its base64url payload; decoding it lets the test check the aud
    // and nonce claims.
    val claims = String(Base64.decode((answer["idToken"] as String).split(".")[1], Base64.URL_SAFE))
    assertEquals(listOf(true, true), listOf(claims.contains("\"aud\":\"$clientId\""), claims.contains("\"nonce\":\"$nonce\"")))
    assertEquals(listOf("ok", null), call(channel, "clear", mapOf("nonce" to nonce)).let { listOf(it.kind, it.value) })
  }

  @Test fun cancelEndsOnlyTheMatchingRequest() {
    start()
    val running = signIn()
    // A cancel with another nonce answers ok but leaves the running request pending.
    assertEquals("ok", send(channel, "cancel", mapOf("nonce" to "o".repeat(40))).kind)
    assertNull(running.kind)
    assertEquals("busy", signIn().kind)
    // clear is refused as busy while a sign-in runs.
    assertEquals("busy", send(channel, "clear", mapOf("nonce" to nonce)).kind)
    assertEquals("ok", send(channel, "cancel", mapOf("nonce" to nonce)).kind)
    // The matching cancel answers the running request with ok and null.
    assertEquals(listOf("ok", null), listOf(running.kind, running.value))
    // Lets the cancelled request finish before the next sign-in is accepted.
    idle()
    assertEquals("ok", await(signIn()).kind)
  }

  @Test fun badRequestsAreInvalidAndDestroyAnswersThePendingCaller() {
    start()
    // Refused inputs: a client id in another domain, a nonce that is too short, and a nonce of 40
    // non-ASCII characters.
    for ((id, once) in listOf("1234.example.com" to nonce, clientId to "short", clientId to "ü".repeat(40))) {
      assertEquals("invalid", signIn(id, once).kind)
    }
    assertEquals("invalid", send(channel, "clear", mapOf("nonce" to "x")).kind)
    val running = signIn()
    controller.pause().stop().destroy()
    // Destroying the activity answers the pending sign-in with ok and null, so the caller is not
    // left waiting.
    assertEquals(listOf("ok", null), listOf(running.kind, running.value))
  }
}
