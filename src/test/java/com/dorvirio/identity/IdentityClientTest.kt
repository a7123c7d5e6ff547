/*
 * Checks IdentityClient's delegated token, DPoP proof, account switching, nonces and sync observer
 * against the vault provider, with the in-memory key store installed before each test. The token
 * test reads the claims by decrypting the token under the caller's package alias. The DPoP test
 * checks the proof with the JDK's own verifier and recomputes the RFC 7638 thumbprint, instead of
 * reusing CryptoManager's encoding.
 */
package com.dorvirio.identity

import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.dorvirio.identity.TestVault.app
import com.dorvirio.identity.TestVault.saveAccounts
import com.dorvirio.identity.sdk.IdentityClient
import com.dorvirio.identity.sdk.MeshAccount
import com.dorvirio.identity.sdk.MeshSyncObserver
import com.dorvirio.identity.security.CryptoManager
import java.math.BigInteger
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class IdentityClientTest {

    @Before
    fun installKeyStore() = AndroidKeyStoreStub.install()

    private fun decode(part: String) = Base64.decode(part, Base64.URL_SAFE)
    private fun sha256Url(text: String) = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    @Test
    fun delegatedTokenNeedsASessionAndTheCallersOwnAudience() {
        // With no saved session, the client gives null.
        assertNull(IdentityClient.getDelegatedToken(app))

        saveAccounts(activeId = "b2")
        val result = IdentityClient.getDelegatedToken(app)!!
        assertEquals(900L, result.expiresInSeconds)
        assertEquals("b2", result.activeAccountId)
        // The token is CryptoManager ciphertext under the app's package name as alias, so
        // decrypting it yields the JSON claims. aud and cnf.jkt tie it to this caller and this
        // DPoP key.
        val claims = JSONObject(String(CryptoManager.decrypt(result.token, app.packageName)))
        assertEquals(app.packageName, claims.getString("aud"))
        assertEquals(result.dpopJkt, claims.getJSONObject("cnf").getString("jkt"))

        // A foreign audience is refused both ways: through the client as null, and at the provider
        // with an Audience mismatch error.
        assertNull(IdentityClient.getDelegatedToken(app, "com.dorvirio.other"))
        val refused = TestVault.call("get_delegated_token", Bundle().apply {
            putString("extra_target_audience", "com.dorvirio.other")
        })
        assertFalse(refused.getBoolean("result_success"))
        assertTrue(refused.getString("result_error")!!.startsWith("Audience mismatch"))
    }

    @Test
    fun dpopProofIsSignedWithTheTokensKeyAndBoundToTheToken() {
        saveAccounts()
        val result = IdentityClient.getDelegatedToken(app)!!
        val parts = IdentityClient.createDPoPHeader(result, "post", "https://api.mail.test/v1/items").split(".")
        assertEquals(3, parts.size)

        // The P1363 variant takes the raw 64-byte R||S form that derToJose produces, not DER, so
        // this checks the JWS encoding along with the signature.
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(result.dpopKeyPair.public)
        verifier.update("${parts[0]}.${parts[1]}".toByteArray())
        assertTrue(verifier.verify(decode(parts[2])))

        val jwk = JSONObject(String(decode(parts[0]))).getJSONObject("jwk")
        val point = (result.dpopKeyPair.public as ECPublicKey).w
        // BigInteger(1, ...) reads the bytes as unsigned, so a coordinate with a high first bit
        // still compares equal.
        assertEquals(point.affineX, BigInteger(1, decode(jwk.getString("x"))))
        assertEquals(point.affineY, BigInteger(1, decode(jwk.getString("y"))))
        val canonical = """{"crv":"P-256","kty":"EC","x":"${jwk.getString("x")}","y":"${jwk.getString("y")}"}"""
        assertEquals(result.dpopJkt, sha256Url(canonical))

        val claims = JSONObject(String(decode(parts[1])))
        assertEquals(sha256Url(result.token), claims.getString("ath"))
        // The method was passed as post and is expected upper-cased in htm. ath must be the
        // base64url SHA-256 of the token text.
        assertEquals("POST", claims.getString("htm"))
        assertEquals("https://api.mail.test/v1/items", claims.getString("htu"))
    }

    @Test
    fun switchingMarksTheChosenAccountActive() {
        saveAccounts()
        assertTrue(IdentityClient.switchActiveAccount(app, "b2"))
        assertEquals("b2", IdentityClient.getAccounts(app).single { it.isActive }.id)
        assertFalse(IdentityClient.switchActiveAccount(app, ""))
    }

    @Test
    fun noncesAre64LowercaseHexAndNeverRepeat() {
        val nonce = IdentityClient.generateNonce()
        // 64 hex digits encode 32 bytes.
        assertTrue(nonce.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(nonce, IdentityClient.generateNonce())
    }

    @Test
    fun syncObserverDeliversTheNewListOnTheMainThreadUntilUnregistered() {
        val deliveries = CopyOnWriteArrayList<List<MeshAccount>>()
        val observer = MeshSyncObserver(app) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            deliveries.add(it)
        }
        observer.register()
        saveAccounts()
        val deadline = System.currentTimeMillis() + 5_000
        // Delivery may come asynchronously, so the loop drains the main looper and sleeps in turn,
        // for up to five seconds, until something arrives.
        while (deliveries.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf("a1", "b2"), deliveries.single().map { it.id })

        observer.unregister()
        // After unregister, a logout that changes the account list must bring no second delivery.
        // The sleep and idle give any late callback time to land before the count is checked.
        TestVault.call("logout")
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deliveries.size)
    }
}
