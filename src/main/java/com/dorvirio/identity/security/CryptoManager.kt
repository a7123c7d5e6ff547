/*
 * Keeps the vault's secrets at rest and makes the SDK's DPoP keys and proofs. encrypt seals data
 * with AES-GCM under a key that Android's key store holds for the given alias, made there on first
 * use, and returns Base64 of the IV followed by the ciphertext; decrypt reverses it and throws when
 * the alias or the text is wrong. DPoP keys are EC P-256 pairs, thumbprinted as RFC 7638 JWKs and
 * signed ES256 in JWS form (R then S, 32 bytes each).
 */
package com.dorvirio.identity.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptoManager {

    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128
    private const val COORDINATE_LENGTH = 32
    private const val BASE64_URL = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    /**
     * Encrypts data under the key store key named by alias and returns Base64 of IV + ciphertext.
     */
    fun encrypt(data: ByteArray, alias: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias, create = true))
        return Base64.encodeToString(cipher.iv + cipher.doFinal(data), Base64.NO_WRAP)
    }

    /**
     * Reverses [encrypt]; the caller should pass the returned bytes to [wipeMemory] once used.
     */
    fun decrypt(encryptedData: String, alias: String): ByteArray {
        val bytes = Base64.decode(encryptedData, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getSecretKey(alias, create = false),
            GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH)
        )
        return cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH)
    }

    /**
     * Overwrites a buffer that held a secret with zeros.
     */
    fun wipeMemory(bytes: ByteArray) {
        bytes.fill(0)
    }

    private fun getSecretKey(alias: String, create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) throw GeneralSecurityException("No key stored under alias $alias")

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Makes a fresh EC P-256 key pair for DPoP proofs.
     */
    fun generateDPoPKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        return generator.generateKeyPair()
    }

    /**
     * RFC 7638 thumbprint of the public key as an EC JWK, base64url without padding. x and y are
     * read from the encoded key the way IdentityClient.createDPoPHeader reads them.
     */
    fun computeJWKThumbprint(keyPair: KeyPair): String {
        val encoded = keyPair.public.encoded
        val x = Base64.encodeToString(encoded.takeLast(64).take(32).toByteArray(), BASE64_URL)
        val y = Base64.encodeToString(encoded.takeLast(32).toByteArray(), BASE64_URL)
        // Required members only, in lexicographic order, with no white space
        val jwk = """{"crv":"P-256","kty":"EC","x":"$x","y":"$y"}"""
        val digest = MessageDigest.getInstance("SHA-256").digest(jwk.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, BASE64_URL)
    }

    /**
     * ES256 signature over signingInput in JWS form, base64url without padding.
     */
    fun signDPoPProof(keyPair: KeyPair, signingInput: String): String {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(keyPair.private)
        signer.update(signingInput.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(derToJose(signer.sign()), BASE64_URL)
    }

    /**
     * Turns a DER ECDSA signature (SEQUENCE of INTEGER r, INTEGER s) into R || S.
     */
    private fun derToJose(der: ByteArray): ByteArray {
        val jose = ByteArray(COORDINATE_LENGTH * 2)
        // Skip the SEQUENCE tag and its length, which takes a second byte in the long form
        var offset = if (der[1].toInt() and 0x80 != 0) 3 else 2
        for (part in 0 until 2) {
            val length = der[offset + 1].toInt()
            // Drop the sign byte and any other leading zeros
            val size = minOf(length, COORDINATE_LENGTH)
            System.arraycopy(der, offset + 2 + length - size, jose, (part + 1) * COORDINATE_LENGTH - size, size)
            offset += 2 + length
        }
        return jose
    }
}
