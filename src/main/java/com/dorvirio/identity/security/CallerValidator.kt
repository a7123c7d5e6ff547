/*
 * Decides whether an IPC caller or a named package may use this code by mapping a Binder UID to
 * its packages and checking each one by name prefix and signing certificate. validateCallingUid
 * and validatePackage throw SecurityException on rejection, while isPackageAuthorized returns the
 * bare verdict, and all three apply the same rule. getPackageCertFingerprint feeds that rule with
 * an uppercase SHA-256 hex digest of a package's first signing certificate, or a SHA-1 digest for
 * a 40-digit pin.
 */
package com.dorvirio.identity.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Binder
import android.os.Build
import android.os.Process
import java.security.MessageDigest

/**
 * CallerValidator: verifies IPC callers by mapping UID -> Package -> Signature.
 */
object CallerValidator {
    /**
     * Matched with a case-sensitive startsWith, so "com.dorvirio.app" passes while "com.tzsmmapp"
     * does not.
     */
    private const val TRUSTED_NAMESPACE_PREFIX = "com.dorvirio."
    
    // Pinned signing-certificate fingerprints (uppercase hex with no colons/spaces): 64 digits for
    // SHA-256, 40 for SHA-1
    private val PINNED_CERT_FINGERPRINTS = setOf(
        "FAC61745DC0903786FB9EDE62A962B399F7348F0BB6F899B8332667591033B9C",
        "5E23D340B333F6E9EAA02EF23FBBBEABDE2600A2"
    )

    /**
     * Validates the origin and signing identity of the IPC caller.
     * @param context Context of the provider or service.
     * @param callingUid The UID from Binder.getCallingUid().
     * @throws SecurityException if verification fails.
     * @return Certified package name of the caller.
     */
    fun validateCallingUid(context: Context, callingUid: Int = Binder.getCallingUid()): String {
        // A call from this app's own UID returns its package name without any package lookup.
        if (callingUid == Process.myUid()) {
            return context.packageName // Local internal call
        }

        val pm = context.packageManager
        // A null result, such as for a UID with no installed package, is rejected at once.
        val packages = pm.getPackagesForUid(callingUid) ?: throw SecurityException(
            "Caller verification failed: no package associated with UID $callingUid"
        )

        // Check whether any of the packages under this UID belong to trusted authorities
        for (pkg in packages) {
            // A shared UID can map to several packages, and the first authorized one in the
            // returned order is reported as the caller.
            if (isPackageAuthorized(context, pkg)) {
                return pkg
            }
        }

        // Final rejection if no matched package corresponds to trusted apps
        throw SecurityException(
            "Caller verification failed: UID $callingUid (${packages.joinToString()}) is unauthorized"
        )
    }

    /**
     * Throws a SecurityException unless the given package passes [isPackageAuthorized].
     */
    fun validatePackage(context: Context, targetPackage: String): Boolean {
        if (isPackageAuthorized(context, targetPackage)) {
            return true
        }
        // This function returns true or throws, so it never returns false.
        throw SecurityException("Untrusted package rejected by Identity Mesh: $targetPackage")
    }

    /**
     * The own package is always authorized. Any other package must:
     * 1. Match the DORVIRIO namespace prefix, and
     * 2. Be signed with the same signature as this context, or with the same certificate,
     *    or with a certificate from the pinned fingerprint registry.
     */
    fun isPackageAuthorized(context: Context, targetPackage: String): Boolean {
        // Trivial approval for self-package calls
        if (targetPackage == context.packageName) {
            return true
        }

        // 1. Check package prefix; spoofed names still have to pass the signature checks below
        if (!targetPackage.startsWith(TRUSTED_NAMESPACE_PREFIX)) {
            // Packages outside the prefix are rejected before any signature lookup.
            return false
        }

        val pm = context.packageManager
        // Compares this app's signatures with the target's, and only SIGNATURE_MATCH counts.
        val signatureComparison = pm.checkSignatures(context.packageName, targetPackage)

        // Compare the runtime signatures
        val hasSameSignature = signatureComparison == PackageManager.SIGNATURE_MATCH

        // Verify Pinned Certificate Registry
        val targetSignatureFingerprint = getPackageCertFingerprint(pm, targetPackage)
        if (targetSignatureFingerprint == null) {
            // A missing fingerprint rejects the package here, even when the signature comparison
            // above matched.
            return false
        }

        // If this app's own fingerprint cannot be read, this check is false.
        val isSignedBySelf = getPackageCertFingerprint(pm, context.packageName)?.let { selfFP ->
            targetSignatureFingerprint.equals(selfFP, ignoreCase = true)
        } ?: false

        // A 40-digit pin is a SHA-1 fingerprint, so it is compared with the SHA-1 digest.
        val targetSha1Fingerprint = getPackageCertFingerprint(pm, targetPackage, "SHA-1")
        val isPinnedMatch = PINNED_CERT_FINGERPRINTS.any { 
            it.equals(if (it.length == 40) targetSha1Fingerprint else targetSignatureFingerprint, ignoreCase = true) 
        }

        // Any one of the three checks is enough to authorize.
        return hasSameSignature || isSignedBySelf || isPinnedMatch
    }

    /**
     * Retrieves the SHA-256 (or [algorithm]) fingerprint of the certificate that signed the given
     * package.
     */
    fun getPackageCertFingerprint(pm: PackageManager, packageName: String, algorithm: String = "SHA-256"): String? {
        try {
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo ?: return null
                // On API 28 and later, multi-signer APKs use their current signers, and otherwise
                // the signing certificate history is used.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // No signatures yields null, which isPackageAuthorized treats as unauthorized.
            if (signatures == null || signatures.isEmpty()) return null

            // Hash the first certificate signature in the chain
            val certBytes = signatures[0].toByteArray()
            val md = MessageDigest.getInstance(algorithm)
            val digestBytes = md.digest(certBytes)

            // Each byte becomes two uppercase hex digits, so 0x0A gives "0A" and -1 gives "FF",
            // and 32 SHA-256 digest bytes give 64 characters (20 SHA-1 bytes give 40) with no
            // separators.
            return digestBytes.joinToString("") { "%02X".format(it) }
        } catch (e: Exception) {
            // Any failure, such as the package not being installed, becomes null rather than an
            // exception.
            return null
        }
    }
}
