/*
 * Checks the account session the provider keeps and the at-rest encryption beneath it, with the
 * in-memory key store installed before each test. The test expects the chosen id to be marked
 * active, or a1 when none is given. Logout or an empty JSON array clears the list.
 */
package com.dorvirio.identity

import android.content.Context
import com.dorvirio.identity.TestVault.app
import com.dorvirio.identity.TestVault.saveAccounts
import com.dorvirio.identity.sdk.IdentityClient
import com.dorvirio.identity.sdk.MeshAccount
import com.dorvirio.identity.security.CryptoManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class VaultSessionTest {

    @Before
    fun installKeyStore() = AndroidKeyStoreStub.install()

    @Test
    fun savedAccountsAreListedUntilLogoutOrEmptyPayload() {
        assertTrue(saveAccounts(activeId = "b2").getBoolean("result_success"))
        assertEquals(
            listOf(
                MeshAccount("a1", "ana@mail.test", "Ana", "https://img.test/a", false),
                MeshAccount("b2", "ben@mail.test", "Ben", "https://img.test/b", true)
            ),
            IdentityClient.getAccounts(app)
        )

        assertTrue(TestVault.call("logout").getBoolean("result_success"))
        assertEquals(emptyList<MeshAccount>(), IdentityClient.getAccounts(app))

        saveAccounts()
        assertEquals("a1", IdentityClient.getAccounts(app).single { it.isActive }.id)
        // The payload keeps its surrounding spaces, and a padded empty array is still expected to
        // clear the accounts.
        assertTrue(saveAccounts(payload = " [] ").getBoolean("result_success"))
        assertEquals(emptyList<MeshAccount>(), IdentityClient.getAccounts(app))
    }

    @Test
    fun secretsAreEncryptedAtRestUnderTheirAlias() {
        val plain = "secret-value".toByteArray()
        val sealed = CryptoManager.encrypt(plain, "alias_one")
        val opened = CryptoManager.decrypt(sealed, "alias_one")
        assertArrayEquals(plain, opened)
        CryptoManager.wipeMemory(opened)
        assertTrue(opened.all { it == 0.toByte() })

        CryptoManager.encrypt(plain, "alias_two")
        // alias_two now has its own key, yet that key fails GCM's tag check on text sealed under
        // alias_one. An alias never used throws because decrypt passes create = false.
        assertThrows(Exception::class.java) { CryptoManager.decrypt(sealed, "alias_two") }
        assertThrows(Exception::class.java) { CryptoManager.decrypt(sealed, "unknown_alias") }
        // Index 20 lies past the 16 Base64 characters that encode the 12-byte IV, so the flip
        // alters the ciphertext or tag and GCM authentication fails.
        val altered = sealed.toCharArray().also { it[20] = if (it[20] == 'A') 'B' else 'A' }
        assertThrows(Exception::class.java) { CryptoManager.decrypt(String(altered), "alias_one") }

        saveAccounts()
        // All stored preference values are joined into one string, and neither the email nor the
        // master token may appear in it as plain text.
        val stored = app.getSharedPreferences("tz_identity_vault_store", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("ana@mail.test"))
        assertFalse(stored.contains("master-1"))
    }
}
