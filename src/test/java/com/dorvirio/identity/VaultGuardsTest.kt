/*
 * Checks the provider's caller and request guards by faking the binder's calling UID and the
 * package installed under it. Before each test the app's own package gets a certificate. The
 * caller the test expects to be served has both that certificate and a com.dorvirio name, while
 * callers with another name, no signing info or another certificate are refused. The second test
 * spends the provider's rate limit on replay, age and unknown-method checks, then counts the rest
 * down to the refusal.
 */
package com.dorvirio.identity

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import com.dorvirio.identity.TestVault.app
import com.dorvirio.identity.security.CallerValidator
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class VaultGuardsTest {

    private val appCert = byteArrayOf(1, 2, 3, 4)
    private val pm get() = shadowOf(app.packageManager)

    private fun signedBy(cert: ByteArray) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert)))
    }

    /** Makes the next provider call come from [packageName], installed under its own UID. */
    private fun callFrom(uid: Int, packageName: String, cert: ByteArray?) {
        pm.installPackage(PackageInfo().also {
            it.packageName = packageName
            if (cert != null) it.signingInfo = signedBy(cert)
        })
        pm.setPackagesForUid(uid, packageName)
        // setCallingUid sets the UID the provider sees as the caller, and setPackagesForUid maps
        // that UID back to the package.
        ShadowBinder.setCallingUid(uid)
    }

    private fun assertRefused(result: Bundle, reason: String) {
        assertFalse(result.getBoolean("result_success", true))
        // The error text doubles as the assertion message, so a failure shows the actual reason.
        assertTrue(result.getString("result_error"), result.getString("result_error")!!.contains(reason))
    }

    @Before
    fun signApp() {
        // The app's own package info is signed in place, since an accepted caller must carry the
        // same certificate.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(appCert)
    }

    @After
    fun resetCaller() = ShadowBinder.reset()

    @Test
    fun onlyDorvirioAppsSignedLikeTheVaultAreServed() {
        ShadowBinder.setCallingUid(10_100)
        // UID 10100 has no package mapped to it.
        assertRefused(TestVault.call("get_accounts"), "no package associated")
        callFrom(10_101, "com.example.mail", appCert)
        assertRefused(TestVault.call("get_accounts"), "unauthorized")
        callFrom(10_102, "com.dorvirio.unsigned", null)
        assertRefused(TestVault.call("get_accounts"), "unauthorized")
        callFrom(10_103, "com.dorvirio.forged", byteArrayOf(9, 9, 9))
        assertRefused(TestVault.call("get_accounts"), "unauthorized")

        callFrom(10_104, "com.dorvirio.mail", appCert)
        assertTrue(TestVault.call("get_accounts").getBoolean("result_success"))
        assertEquals("com.dorvirio.mail", CallerValidator.validateCallingUid(app, 10_104))
        // The expected form is upper-case hex of SHA-256 over the certificate bytes, with no
        // separators.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(appCert).joinToString("") { "%02X".format(it) }
        assertEquals(fingerprint, CallerValidator.getPackageCertFingerprint(app.packageManager, "com.dorvirio.mail"))
        assertTrue(runCatching { CallerValidator.validatePackage(app, "com.dorvirio.forged") }.isFailure)
    }

    @Test
    fun replayedStaleUnknownAndFloodingCallsAreRefused() {
        val nonce = Bundle().apply { putString("extra_nonce", "f".repeat(64)) }
        assertTrue(TestVault.call("get_accounts", Bundle(nonce)).getBoolean("result_success"))
        assertRefused(TestVault.call("get_accounts", Bundle(nonce)), "duplicate nonce")
        // This timestamp is 31 seconds old, and the test expects the provider to refuse a
        // timestamp that far back.
        val stale = Bundle().apply { putLong("extra_timestamp", System.currentTimeMillis() - 31_000) }
        assertRefused(TestVault.call("get_accounts", stale), "timestamp")
        assertRefused(TestVault.call("export_everything"), "Unknown method")

        // Every call so far took a token from the bucket of 60
        repeat(56) { assertTrue(TestVault.call("get_accounts").getBoolean("result_success")) }
        // One success and three refusals, then 56 more calls, make 60, so this 61st call finds the
        // bucket empty.
        assertRefused(TestVault.call("get_accounts"), "Rate limit")
    }
}
