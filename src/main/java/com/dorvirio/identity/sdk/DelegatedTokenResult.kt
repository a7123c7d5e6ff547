package com.dorvirio.identity.sdk

import java.security.KeyPair

/**
 * Data class containing tokens negotiated with TZVault.
 *
 * @param token Scoped delegated access token.
 * @param dpopKeyPair Client-ephemeral KeyPair used for DPoP proofs.
 * @param dpopJkt JWK Thumbprint confirmation binding.
 * @param expiresInSeconds Time-to-live in seconds.
 * @param activeAccountId Represents the ID of the TZVault profile logged in.
 */
data class DelegatedTokenResult(
    val token: String,
    val dpopKeyPair: KeyPair,
    val dpopJkt: String,
    val expiresInSeconds: Long,
    val activeAccountId: String
)
