/*
 * Serves a list of signed-in accounts and a master token to other apps through a ContentProvider's
 * query and call entry points, keeping both encrypted in private SharedPreferences. Each query,
 * and each call once the provider context exists, first goes through verifyCallerAndAntiReplay,
 * which validates the calling UID, charges that UID's token bucket and, for call, checks the
 * timestamp and nonce extras. The save, switch and logout methods write preferences and then
 * notify observers of URI_SYNC_STATE. The get_accounts method and query read the accounts back,
 * and get_delegated_token builds a short-lived claims object for the active account and encrypts
 * it for the caller's package. The nonce cache and the rate limiters are in-memory fields shared
 * by all Binder threads, so they start empty again whenever the process restarts.
 */
package com.dorvirio.identity.vault

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import com.dorvirio.identity.security.CallerValidator
import com.dorvirio.identity.security.CryptoManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class IdentityVaultProvider : ContentProvider() {
    
    companion object {
        const val AUTHORITY_VAULT = "com.dorvirio.identity.vault"
        const val AUTHORITY_SYNC = "com.dorvirio.identity.sync"
        
        val URI_ACCOUNTS: Uri = Uri.parse("content://$AUTHORITY_VAULT/accounts")
        val URI_SYNC_STATE: Uri = Uri.parse("content://$AUTHORITY_SYNC/state")
        
        const val METHOD_GET_DELEGATED_TOKEN = "get_delegated_token"
        const val METHOD_GET_ACCOUNTS = "get_accounts"
        const val METHOD_SWITCH_ACTIVE_ACCOUNT = "switch_active_account"
        const val METHOD_SAVE_ACCOUNTS = "save_accounts"
        const val METHOD_LOGOUT = "logout"
        
        const val EXTRA_NONCE = "extra_nonce"
        const val EXTRA_TIMESTAMP = "extra_timestamp"
        const val EXTRA_TARGET_AUDIENCE = "extra_target_audience"
        const val EXTRA_DPOP_JKT = "extra_dpop_jkt"
        const val EXTRA_TARGET_ACCOUNT_ID = "extra_target_account_id"
        const val EXTRA_ACCOUNTS_PAYLOAD = "extra_accounts_payload"
        const val EXTRA_MASTER_TOKEN = "extra_master_token"
        
        const val RESULT_SUCCESS = "result_success"
        const val RESULT_DELEGATED_TOKEN = "result_delegated_token"
        const val RESULT_EXPIRES_IN = "result_expires_in"
        const val RESULT_ACCOUNTS_JSON = "result_accounts_json"
        const val RESULT_ACTIVE_ACCOUNT_ID = "result_active_account_id"
        const val RESULT_ERROR = "result_error"
        
        private const val PREFS_NAME = "tz_identity_vault_store"
        private const val KEY_ENCRYPTED_ACCOUNTS = "encrypted_accounts"
        private const val KEY_ACTIVE_ACCOUNT_ID = "active_account_id"
        private const val KEY_ENCRYPTED_MASTER_TOKEN = "encrypted_master_token"
        
        /**
         * A timestamp more than 30 seconds either side of the provider's clock is rejected; one
         * stamped 31,000 ms before now fails, and one stamped 29,000 ms before now passes.
         */
        private const val MAX_TIMESTAMP_SKEW_MS = 30_000L
        /**
         * At most 2048 nonces are remembered; inserting the 2049th evicts the eldest entry, and an
         * evicted nonce is no longer recognized as seen.
         */
        private const val NONCE_CACHE_CAPACITY = 2048
    }

    /**
     * The true flag gives access order, but only put touches entries here, so eviction follows
     * insertion order; the synchronizedMap wrapper alone does not make check-then-insert atomic,
     * hence the explicit lock below.
     */
    private val seenNonces = Collections.synchronizedMap(
        object : LinkedHashMap<String, Long>(NONCE_CACHE_CAPACITY, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
                return size > NONCE_CACHE_CAPACITY
            }
        }
    )

    /**
     * Keyed by calling UID; computeIfAbsent gives a UID's first request a full bucket of 60
     * tokens.
     */
    private val rateLimiters = ConcurrentHashMap<Int, TokenBucket>()

    private class TokenBucket(
        var tokens: Double = 60.0,
        var lastRefillTimestamp: Long = System.currentTimeMillis()
    ) {
        // Refills one token per second, capped at 60
        @Synchronized
        fun tryConsume(): Boolean {
            val now = System.currentTimeMillis()
            // Fractional refills accumulate: a bucket at 0.5 tokens checked 1.5 s later holds 2.0,
            // and the call leaves 1.0.
            val elapsedSeconds = (now - lastRefillTimestamp) / 1000.0
            tokens = (tokens + elapsedSeconds).coerceAtMost(60.0)
            // The refill time advances even when the request is then refused, so time is never
            // counted twice.
            lastRefillTimestamp = now
            return if (tokens >= 1.0) {
                tokens -= 1.0
                true
            } else {
                false
            }
        }
    }
    
    /**
     * No setup is done here; the nonce cache, buckets and preferences are all created or opened on
     * demand.
     */
    override fun onCreate(): Boolean = true

    /**
     * Returns the package name that CallerValidator gives for the calling UID, and throws
     * SecurityException on rate limiting, clock skew or a repeated nonce; the bucket is only
     * charged after validateCallingUid returns.
     */
    private fun verifyCallerAndAntiReplay(extras: Bundle?): String {
        val ctx = context ?: throw SecurityException("Provider context is null")
        val callingUid = Binder.getCallingUid()
        
        val callingPackage = CallerValidator.validateCallingUid(ctx, callingUid)

        val limiter = rateLimiters.computeIfAbsent(callingUid) { TokenBucket() }
        if (!limiter.tryConsume()) {
            throw SecurityException("Rate limit exceeded for calling UID $callingUid ($callingPackage)")
        }

        // A null bundle, as query passes, skips both replay checks.
        if (extras != null) {
            val timestamp = extras.getLong(EXTRA_TIMESTAMP, 0L)
            val nonce = extras.getString(EXTRA_NONCE)

            // A missing or non-positive timestamp skips the window check, and a null or empty
            // nonce skips the nonce check, so each check applies only when the caller supplies its
            // value.
            if (timestamp > 0L) {
                val now = System.currentTimeMillis()
                if (Math.abs(now - timestamp) > MAX_TIMESTAMP_SKEW_MS) {
                    throw SecurityException("Anti-replay violation: timestamp delta exceeds allowable window ($timestamp vs $now)")
                }
            }

            // Holding the map's lock across the lookup and the insert keeps two concurrent calls
            // with the same nonce from both passing; a nonce is recorded only after the rate and
            // timestamp checks succeed.
            if (!nonce.isNullOrEmpty()) synchronized(seenNonces) {
                if (seenNonces.containsKey(nonce)) {
                    throw SecurityException("Anti-replay violation: duplicate nonce detected ($nonce)")
                }
                seenNonces[nonce] = System.currentTimeMillis()
            }
        }

        return callingPackage
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // Every row repeats the full decrypted JSON array in accounts_json, next to the fields
        // taken from its own entry.
        val cursor = MatrixCursor(
            arrayOf("account_id", "email", "name", "avatar_url", "is_active", "accounts_json")
        )
        // Any exception, including a SecurityException from the caller check, is swallowed, so a
        // refused caller gets the same empty cursor as a vault with no accounts.
        try {
            verifyCallerAndAntiReplay(null)
            val ctx = context ?: return cursor
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val encryptedAccounts = prefs.getString(KEY_ENCRYPTED_ACCOUNTS, null)
            val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""

            if (!encryptedAccounts.isNullOrEmpty()) {
                // A decryption failure becomes null here, which yields no rows instead of an
                // error.
                val decryptedJson = try {
                    val bytes = CryptoManager.decrypt(encryptedAccounts, "dorvirio_vault_root")
                    val str = String(bytes, Charsets.UTF_8)
                    CryptoManager.wipeMemory(bytes)
                    str
                } catch (e: Exception) {
                    null
                }

                if (!decryptedJson.isNullOrEmpty()) {
                    val arr = JSONArray(decryptedJson)
                    for (i in 0 until arr.length()) {
                        // Non-object entries are skipped, but i still counts them, so if element 0
                        // is not an object and no active id is stored, no row is flagged.
                        val obj = arr.optJSONObject(i) ?: continue
                        val id = obj.optString("id", "")
                        val email = obj.optString("email", "")
                        val name = obj.optString("name", "")
                        val avatar = obj.optString("avatar", "")
                        // With no stored active id, three accounts yield is_active values of 1, 0
                        // and 0; a stored id that matches no entry leaves every row at 0.
                        val isActive = if (id == activeId || (activeId.isEmpty() && i == 0)) 1 else 0
                        cursor.addRow(arrayOf<Any>(id, email, name, avatar, isActive, decryptedJson))
                    }
                }
            }
        } catch (e: Exception) {
            // Return empty cursor on error
        }
        return cursor
    }

    /**
     * Failures are reported in the returned Bundle, as RESULT_SUCCESS false plus a RESULT_ERROR
     * message, never thrown to the caller.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val response = Bundle()
        val ctx = context ?: run {
            response.putBoolean(RESULT_SUCCESS, false)
            response.putString(RESULT_ERROR, "Context unavailable")
            return response
        }

        try {
            val callingPackage = verifyCallerAndAntiReplay(extras)
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            when (method) {
                METHOD_SAVE_ACCOUNTS -> {
                    val accountsPayload = extras?.getString(EXTRA_ACCOUNTS_PAYLOAD)
                    val masterToken = extras?.getString(EXTRA_MASTER_TOKEN)
                    val targetActiveId = extras?.getString(EXTRA_TARGET_ACCOUNT_ID)

                    // Only an exact "[]" after trimming counts as empty, so " [] " clears the
                    // session while "[ ]" is encrypted and stored like any other payload.
                    if (!accountsPayload.isNullOrEmpty() && accountsPayload.trim() != "[]") {
                        // User is logged in: encrypt and persist
                        val encrypted = CryptoManager.encrypt(
                            accountsPayload.toByteArray(Charsets.UTF_8),
                            "dorvirio_vault_root"
                        )
                        
                        // All writes share one editor and a single apply, so the accounts, active
                        // id and token change together.
                        val editor = prefs.edit().putString(KEY_ENCRYPTED_ACCOUNTS, encrypted)
                        
                        // Keep active account if specified, otherwise default to the first account
                        if (!targetActiveId.isNullOrEmpty()) {
                            editor.putString(KEY_ACTIVE_ACCOUNT_ID, targetActiveId)
                        } else {
                            // Parse the payload to see if there's an account, if so, make sure there's an active one
                            try {
                                // If the payload does not parse, the error is ignored and the
                                // previously stored active id stays in place; an explicit target
                                // id is never checked against the payload.
                                val arr = JSONArray(accountsPayload)
                                if (arr.length() > 0) {
                                    val firstId = arr.getJSONObject(0).optString("id", "")
                                    if (firstId.isNotEmpty()) {
                                        editor.putString(KEY_ACTIVE_ACCOUNT_ID, firstId)
                                    }
                                }
                            } catch (e: Exception) { /* ignore */ }
                        }

                        // Save master token if present
                        if (!masterToken.isNullOrEmpty()) {
                            val encToken = CryptoManager.encrypt(
                                masterToken.toByteArray(Charsets.UTF_8),
                                "dorvirio_master_token"
                            )
                            editor.putString(KEY_ENCRYPTED_MASTER_TOKEN, encToken)
                        } else {
                            // Saving accounts without a master token drops any stored one, after
                            // which get_delegated_token reports no active session.
                            editor.remove(KEY_ENCRYPTED_MASTER_TOKEN)
                        }
                        
                        // apply updates the in-memory preferences at once, so observers reacting
                        // to the notification read the new values.
                        editor.apply()
                        
                        // Tell content observers the sync state changed
                        ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                        
                        response.putBoolean(RESULT_SUCCESS, true)
                        return response
                    } else {
                        // Empty payload: clear the stored session
                        prefs.edit()
                            .remove(KEY_ENCRYPTED_ACCOUNTS)
                            .remove(KEY_ACTIVE_ACCOUNT_ID)
                            .remove(KEY_ENCRYPTED_MASTER_TOKEN)
                            .apply()
                        
                        ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                        response.putBoolean(RESULT_SUCCESS, true)
                        return response
                    }
                }

                METHOD_SWITCH_ACTIVE_ACCOUNT -> {
                    // The extras value takes precedence over arg, and the id is stored without
                    // checking that it names a saved account.
                    val targetId = extras?.getString(EXTRA_TARGET_ACCOUNT_ID) ?: arg
                    if (!targetId.isNullOrEmpty()) {
                        prefs.edit().putString(KEY_ACTIVE_ACCOUNT_ID, targetId).apply()
                        ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                        
                        response.putBoolean(RESULT_SUCCESS, true)
                        response.putString(RESULT_ACTIVE_ACCOUNT_ID, targetId)
                        return response
                    } else {
                        response.putBoolean(RESULT_SUCCESS, false)
                        response.putString(RESULT_ERROR, "Invalid target account ID")
                        return response
                    }
                }

                METHOD_LOGOUT -> {
                    // Clears the same three keys as saving an empty payload.
                    prefs.edit()
                        .remove(KEY_ENCRYPTED_ACCOUNTS)
                        .remove(KEY_ACTIVE_ACCOUNT_ID)
                        .remove(KEY_ENCRYPTED_MASTER_TOKEN)
                        .apply()
                    
                    ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                    response.putBoolean(RESULT_SUCCESS, true)
                    return response
                }

                METHOD_GET_ACCOUNTS -> {
                    val encryptedAccounts = prefs.getString(KEY_ENCRYPTED_ACCOUNTS, null)
                    val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""
                    
                    if (!encryptedAccounts.isNullOrEmpty()) {
                        // Unlike query, a decryption failure here propagates to the outer catch
                        // and is returned as an error.
                        val bytes = CryptoManager.decrypt(encryptedAccounts, "dorvirio_vault_root")
                        response.putString(RESULT_ACCOUNTS_JSON, String(bytes, Charsets.UTF_8))
                        CryptoManager.wipeMemory(bytes)
                    } else {
                        response.putString(RESULT_ACCOUNTS_JSON, "[]")
                    }
                    
                    response.putString(RESULT_ACTIVE_ACCOUNT_ID, activeId)
                    response.putBoolean(RESULT_SUCCESS, true)
                    return response
                }

                METHOD_GET_DELEGATED_TOKEN -> {
                    // The audience defaults to the caller's own package, and any other explicit
                    // value is rejected, so the token is always issued for the calling package.
                    val requestedAudience = extras?.getString(EXTRA_TARGET_AUDIENCE) ?: callingPackage
                    if (requestedAudience != callingPackage) {
                        throw SecurityException("Audience mismatch: caller $callingPackage cannot request token for $requestedAudience")
                    }

                    val requestedDpopJkt = extras?.getString(EXTRA_DPOP_JKT) ?: ""
                    val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""
                    val encryptedMaster = prefs.getString(KEY_ENCRYPTED_MASTER_TOKEN, null)

                    // A missing or empty stored token and a token that decrypts to an empty string
                    // both end in the no-session error below.
                    val masterToken = if (!encryptedMaster.isNullOrEmpty()) {
                        val bytes = CryptoManager.decrypt(encryptedMaster, "dorvirio_master_token")
                        val str = String(bytes, Charsets.UTF_8)
                        CryptoManager.wipeMemory(bytes)
                        str
                    } else null

                    if (masterToken.isNullOrEmpty()) {
                        response.putBoolean(RESULT_SUCCESS, false)
                        response.putString(RESULT_ERROR, "No active session in Identity Vault")
                        return response
                    }

                    // Build public claims
                    val publicClaims = JSONObject().apply {
                        put("iss", "https://issuer.example")
                        put("aud", requestedAudience)
                        put("sub", activeId)
                        put("iat", System.currentTimeMillis() / 1000)
                        put("exp", System.currentTimeMillis() / 1000 + 900) // 15 minutes
                        if (requestedDpopJkt.isNotEmpty()) {
                            val cnf = JSONObject().apply {
                                put("jkt", requestedDpopJkt)
                            }
                            put("cnf", cnf)
                        }
                        put("ref_hash", masterToken.hashCode()) // Hash code of the master token
                    }

                    val delegatedTokenStr = publicClaims.toString()

                    // The caller's package name fills the second argument, the position that
                    // elsewhere receives the vault and master-token alias strings.
                    val encryptedDelegatedToken = CryptoManager.encrypt(
                        delegatedTokenStr.toByteArray(Charsets.UTF_8),
                        requestedAudience
                    )

                    response.putBoolean(RESULT_SUCCESS, true)
                    response.putString(RESULT_DELEGATED_TOKEN, encryptedDelegatedToken)
                    // Matches the 900-second lifetime written into exp.
                    response.putLong(RESULT_EXPIRES_IN, 900L)
                    response.putString(RESULT_ACTIVE_ACCOUNT_ID, activeId)
                    return response
                }
            }

            // Reached only when the method name matches no branch above.
            response.putBoolean(RESULT_SUCCESS, false)
            response.putString(RESULT_ERROR, "Unknown method: $method")
        } catch (e: Exception) {
            response.putBoolean(RESULT_SUCCESS, false)
            response.putString(RESULT_ERROR, e.message ?: "Vault IPC Error")
        }

        return response
    }
    
    /**
     * Row writes are not supported; all changes go through call.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    /**
     * Returns the same directory type for every URI, whatever its authority or path.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.com.dorvirio.identity.accounts"
}
