/*
 * Talks to the vault through a content provider to list accounts, mint audience-scoped tokens and
 * switch the active profile, and signs per-request proofs locally. Every provider call sends a
 * fresh nonce and the current time in its extras, and success is read from the result_success flag
 * of the returned Bundle. getDelegatedToken creates a key pair whose thumbprint goes to the vault.
 * createDPoPHeader later signs with that same pair, so the whole DelegatedTokenResult must be
 * kept. Failures are swallowed and surface as null, false or an empty list.
 */
package com.dorvirio.identity.sdk

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.dorvirio.identity.security.CryptoManager
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client interface allowing consumer applications to discover central identity,
 * request delegated service tokens, or manage profile switches.
 */
object IdentityClient {

    private const val VAULT_AUTHORITY = "com.dorvirio.identity.vault"
    private val VAULT_CALL_URI = Uri.parse("content://$VAULT_AUTHORITY")
    private val ACCOUNTS_QUERY_URI = Uri.parse("content://$VAULT_AUTHORITY/accounts")

    /**
     * One shared SecureRandom serves every nonce made here, including those AuthHandoffLauncher
     * requests.
     */
    private val secureRandom = SecureRandom()

    /**
     * Generates a secure random 32-byte cryptographic nonce encoded in hexadecimal.
     */
    fun generateNonce(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes written as their
        // unsigned value, so 32 bytes always give 64 characters; for example byte -1 becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Queries local accounts. Reads the vault ContentProvider cursor first and,
     * if that yields nothing, falls back to a provider method call.
     */
    fun getAccounts(context: Context): List<MeshAccount> {
        val accounts = mutableListOf<MeshAccount>()
        
        // 1. Try ContentProvider cursor access first
        try {
            val cursor: Cursor? = context.contentResolver.query(
                ACCOUNTS_QUERY_URI,
                null, null, null, null
            )
            
            cursor?.use { c ->
                while (c.moveToNext()) {
                    // Indices are looked up on every row. A missing column gives -1, which the
                    // checks below turn into a default instead of an error.
                    val idIdx = c.getColumnIndex("account_id")
                    val emailIdx = c.getColumnIndex("email")
                    val nameIdx = c.getColumnIndex("name")
                    val avatarIdx = c.getColumnIndex("avatar_url")
                    val activeIdx = c.getColumnIndex("is_active")
                    
                    val id = if (idIdx >= 0) c.getString(idIdx) else ""
                    val email = if (emailIdx >= 0) c.getString(emailIdx) else ""
                    // When the name column is absent, the email is used as the display name.
                    val name = if (nameIdx >= 0) c.getString(nameIdx) else email
                    val avatar = if (avatarIdx >= 0) c.getString(avatarIdx) else ""
                    // Only an integer value of exactly 1 marks a row active; a missing column
                    // means inactive.
                    val active = activeIdx >= 0 && c.getInt(activeIdx) == 1
                    
                    // Rows with neither an id nor an email are dropped, so a cursor whose rows are
                    // all dropped still leads to the fallback below.
                    if (id.isNotEmpty() || email.isNotEmpty()) {
                        accounts.add(MeshAccount(id, email, name, avatar ?: "", active))
                    }
                }
            }
        } catch (e: Exception) {
            // Fall back to the provider method call below
        }

        // 2. If the cursor returned nothing or failed, fetch via provider method call
        if (accounts.isEmpty()) {
            // Runs only when the cursor gave no usable rows or threw, so results from the two
            // sources are never merged.
            try {
                val extras = Bundle().apply {
                    putString("extra_nonce", generateNonce())
                    putLong("extra_timestamp", System.currentTimeMillis())
                }
                
                val result: Bundle? = context.contentResolver.call(
                    VAULT_CALL_URI,
                    "get_accounts",
                    null,
                    extras
                )
                
                if (result != null && result.getBoolean("result_success", false)) {
                    // A missing JSON string defaults to an empty array, which yields no accounts
                    // rather than an error.
                    val jsonStr = result.getString("result_accounts_json", "[]")
                    val activeId = result.getString("result_active_account_id", "")
                    
                    val array = JSONArray(jsonStr)
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i) ?: continue
                        val accId = obj.optString("id", "")
                        val email = obj.optString("email", "")
                        val name = obj.optString("name", email)
                        val avatar = obj.optString("avatar", "")
                        // Without an active id, the first account is treated as active
                        val isActive = (accId == activeId) || (activeId.isEmpty() && i == 0)
                        
                        // Example: with activeId "b" and ids ["a","b"], only "b" is active. With
                        // an empty activeId only index 0 is active, so if that slot is not an
                        // object, no account is marked active.
                        accounts.add(MeshAccount(accId, email, name, avatar, isActive))
                    }
                }
            } catch (e: Exception) {
                // Return whatever was collected
            }
        }

        return accounts
    }

    /**
     * Mints a sender-constrained token by generating a fresh DPoP key pair
     * and transmitting the public confirmation thumbprint to TZVault.
     */
    fun getDelegatedToken(context: Context, audience: String = context.packageName): DelegatedTokenResult? {
        // A new key pair is made on every call, so each token gets its own key. A failed call
        // simply discards the pair.
        try {
            // 1. Generate fresh DPoP key pair
            val keyPair = CryptoManager.generateDPoPKeyPair()
            
            // 2. Compute JWK thumbprint for server proof verification
            val thumbprint = CryptoManager.computeJWKThumbprint(keyPair)
            
            // 3. Request Bundle over provider method call
            val nonce = generateNonce()
            val timestamp = System.currentTimeMillis()
            
            val extras = Bundle().apply {
                putString("extra_nonce", nonce)
                putLong("extra_timestamp", timestamp)
                putString("extra_target_audience", audience)
                putString("extra_dpop_jkt", thumbprint)
            }
            
            val result: Bundle? = context.contentResolver.call(
                VAULT_CALL_URI,
                "get_delegated_token",
                null,
                extras
            )
            
            if (result != null && result.getBoolean("result_success", false)) {
                val mintedToken = result.getString("result_delegated_token")
                // If the vault omits the expiry, 900 seconds is assumed.
                val expires = result.getLong("result_expires_in", 900L)
                val activeId = result.getString("result_active_account_id", "")
                
                // A success flag without a token string still yields null.
                if (mintedToken != null) {
                    return DelegatedTokenResult(mintedToken, keyPair, thumbprint, expires, activeId!!)
                }
            }
        } catch (e: Exception) {
            // Any failure yields no token
        }
        return null
    }

    /**
     * Instructs TZVault to switch identity profile contexts securely.
     */
    fun switchActiveAccount(context: Context, targetAccountId: String): Boolean {
        try {
            val extras = Bundle().apply {
                putString("extra_nonce", generateNonce())
                putLong("extra_timestamp", System.currentTimeMillis())
                putString("extra_target_account_id", targetAccountId)
            }
            
            // The target id is sent both as the call argument and in the extras.
            val result: Bundle? = context.contentResolver.call(
                VAULT_CALL_URI,
                "switch_active_account",
                targetAccountId,
                extras
            )
            
            // A null Bundle, a missing success flag or any exception from the call all count as
            // failure.
            return result != null && result.getBoolean("result_success", false)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Constructs a signed DPoP Proof-of-Possession (PoP) header for outbound HTTP requests.
     *
     * @param result The minted scoped DelegatedTokenResult holding the DPoP keyPair.
     * @param httpMethod HTTP verb (e.g. "POST", "GET", "PUT").
     * @param httpUrl Absolute API endpoint URL (e.g. "https://api.service.example/v1/resources").
     * @return PoP compliant JWT-style string.
     */
    fun createDPoPHeader(result: DelegatedTokenResult, httpMethod: String, httpUrl: String): String {
        // Construct JWT Header
        val header = JSONObject().apply {
            put("typ", "dpop+jwt")
            put("alg", "ES256")
            val jwkObj = JSONObject().apply {
                put("kty", "EC")
                put("crv", "P-256")
                val encoded = result.dpopKeyPair.public.encoded
                // x and y are the two 32-byte halves of the last 64 bytes of the encoded public
                // key; for a 91-byte encoding, x is bytes 27 to 58 and y is bytes 59 to 90.
                put("x", Base64.encodeToString(encoded.takeLast(64).take(32).toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                put("y", Base64.encodeToString(encoded.takeLast(32).toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            }
            put("jwk", jwkObj)
        }
        
        // Construct JWT Claims
        val claims = JSONObject().apply {
            // A new jti for each proof keeps every header distinct, even for the same method and
            // URL.
            put("jti", generateNonce())
            put("htm", httpMethod.uppercase())
            put("htu", httpUrl)
            // iat is in whole seconds, truncated from milliseconds.
            put("iat", System.currentTimeMillis() / 1000)
            // Access Token Hash binding (ath) anchors DPoP tokens to an access token
            val accessTokenHash = MessageDigest.getInstance("SHA-256")
                .digest(result.token.toByteArray(Charsets.UTF_8))
            put("ath", Base64.encodeToString(accessTokenHash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        }
        
        // Both parts use base64url with no padding and no line breaks, so signInput contains
        // exactly one dot.
        val headerB64 = Base64.encodeToString(header.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claimsB64 = Base64.encodeToString(claims.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        
        val signInput = "$headerB64.$claimsB64"
        
        // Sign with the DPoP private key
        val signatureB64 = CryptoManager.signDPoPProof(result.dpopKeyPair, signInput)
        
        // The signature covers exactly signInput, so the result has the form
        // header.claims.signature, and the header and claims must not be re-encoded after signing.
        return "$signInput.$signatureB64"
    }
}
