/*
 * Calls the vault provider, adding a fresh nonce and the current time unless a test supplies its
 * own, and saves account lists through save_accounts.
 */
package com.dorvirio.identity

import android.app.Application
import android.net.Uri
import android.os.Bundle
import com.dorvirio.identity.sdk.IdentityClient
import org.robolectric.RuntimeEnvironment

/** Calls into the manifest-registered vault provider the way the vault app's own sign-in does. */
object TestVault {
    val VAULT_URI: Uri = Uri.parse("content://com.dorvirio.identity.vault")
    const val TWO_ACCOUNTS = """[{"id":"a1","email":"ana@mail.test","name":"Ana","avatar":"https://img.test/a"},""" +
        """{"id":"b2","email":"ben@mail.test","name":"Ben","avatar":"https://img.test/b"}]"""

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun call(method: String, extras: Bundle = Bundle(), arg: String? = null): Bundle =
        app.contentResolver.call(VAULT_URI, method, arg, extras.apply {
            // Only missing keys are filled, so a test can reuse a nonce or pass an old timestamp
            // to reach the provider's replay and age checks.
            if (!containsKey("extra_nonce")) putString("extra_nonce", IdentityClient.generateNonce())
            if (!containsKey("extra_timestamp")) putLong("extra_timestamp", System.currentTimeMillis())
        })!!

    /**
     * The defaults give the two-account list, a master token and no chosen active id.
     */
    fun saveAccounts(payload: String = TWO_ACCOUNTS, masterToken: String? = "master-1", activeId: String? = null): Bundle =
        call("save_accounts", Bundle().apply {
            putString("extra_accounts_payload", payload)
            putString("extra_master_token", masterToken)
            putString("extra_target_account_id", activeId)
        })
}
