/*
 * The vault's approval screen that AuthHandoffLauncher starts. It serves only a calling app that is
 * the request's audience and passes CallerValidator, and only while the vault has an active
 * account. The user is asked once; Allow answers RESULT_OK with the request's nonce echoed in
 * auth_nonce and the account as JSON in auth_account, anything else answers RESULT_CANCELED.
 */
package com.dorvirio.identity.vault

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.dorvirio.identity.sdk.IdentityClient
import com.dorvirio.identity.sdk.MeshAccount
import com.dorvirio.identity.security.CallerValidator
import org.json.JSONObject

class TzAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val nonce = intent.getStringExtra("request_nonce")
        val audience = intent.getStringExtra("request_audience")
        val appName = intent.getStringExtra("calling_app_name") ?: audience
        val caller = callingPackage

        if (caller == null || caller != audience || !CallerValidator.isPackageAuthorized(this, caller)) {
            refuse()
            return
        }
        val account = IdentityClient.getAccounts(this).firstOrNull { it.isActive } ?: run {
            refuse()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Account access request")
            .setMessage("Allow $appName to use your account ${account.email}?")
            .setPositiveButton("Allow") { _, _ -> approve(nonce, account) }
            .setNegativeButton("Deny") { _, _ -> refuse() }
            .setOnCancelListener { refuse() }
            .show()
    }

    private fun approve(nonce: String?, account: MeshAccount) {
        val accountJson = JSONObject()
            .put("id", account.id)
            .put("email", account.email)
            .put("name", account.name)
            .put("avatar", account.avatarUrl)
        setResult(RESULT_OK, Intent().putExtra("auth_nonce", nonce).putExtra("auth_account", accountJson.toString()))
        finish()
    }

    private fun refuse() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
