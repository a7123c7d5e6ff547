/*
 * Hands the user off to the vault app's activity for approval and turns its reply into a
 * MeshAccount. launchAuthHandoff stores a fresh nonce in activeRequestNonce and starts the
 * activity. The caller must then pass its onActivityResult values to handleActivityResult, which
 * accepts the reply only if it echoes that same nonce.
 */
package com.dorvirio.identity.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dorvirio.identity.security.CallerValidator
import org.json.JSONObject

/**
 * Launcher utilities for participating mesh applications to trigger identity
 * approvals and account registration through the TZVault authenticator activity.
 */
object AuthHandoffLauncher {
    
    const val VAULT_PACKAGE_NAME = "com.dorvirio.tzinbox"
    const val VAULT_AUTH_ACTIVITY = "com.dorvirio.identity.vault.TzAuthActivity"
    const val REQUEST_CODE_TZ_AUTH = 9801
    
    /** Active authorization request nonce maintained for request/response validation */
    private var activeRequestNonce: String? = null

    /**
     * Determines if the TZVault package is installed and authorized on this device.
     */
    fun isVaultAvailable(context: Context): Boolean {
        return try {
            val pm: PackageManager = context.packageManager
            // Throws NameNotFoundException when the vault package is not installed, and the catch
            // turns that into false; the returned info itself is unused.
            pm.getPackageInfo(VAULT_PACKAGE_NAME, 0)
            CallerValidator.isPackageAuthorized(context, VAULT_PACKAGE_NAME)
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Starts intent-based handoff to TZVault central authenticator to request user
     * approval of a new identity profile or account scope assignment.
     */
    fun launchAuthHandoff(activity: Activity, appDisplayName: String): Boolean {
        if (!isVaultAvailable(activity)) return false
        
        val nonce = IdentityClient.generateNonce()
        // Only one request is tracked, so a second launch before the first result overwrites this,
        // and the earlier reply is then rejected as a mismatch.
        activeRequestNonce = nonce
        
        val intent = Intent().apply {
            setClassName(VAULT_PACKAGE_NAME, VAULT_AUTH_ACTIVITY)
            putExtra("request_nonce", nonce)
            putExtra("request_audience", activity.packageName)
            putExtra("calling_app_name", appDisplayName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        
        activity.startActivityForResult(intent, REQUEST_CODE_TZ_AUTH)
        return true
    }

    /**
     * Processes response codes from TZVault authenticator activity if invoked.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): MeshAccount? {
        // Other request codes, cancellations and empty intents return null without touching the
        // pending nonce.
        if (requestCode != REQUEST_CODE_TZ_AUTH || resultCode != Activity.RESULT_OK || data == null) {
            return null
        }
        
        val returnedNonce = data.getStringExtra("auth_nonce")
        if (returnedNonce.isNullOrEmpty() || returnedNonce != activeRequestNonce) {
            return null // Missing or mismatched request nonce
        }
        
        // Cleared before parsing, so the nonce cannot be accepted twice even if the account
        // payload below is missing or malformed.
        activeRequestNonce = null
        
        val accountJson = data.getStringExtra("auth_account") ?: return null
        return try {
            val json = JSONObject(accountJson)
            // Absent fields become empty strings and the account is always marked active; for
            // example {"id":"a1"} gives MeshAccount("a1", "", "", "", true).
            MeshAccount(
                json.optString("id", ""),
                json.optString("email", ""),
                json.optString("name", ""),
                json.optString("avatar", ""),
                true
            )
        } catch (e: Exception) {
            null
        }
    }
}
