package org.prilelix.packagesearch.data.local

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The parts of one X.509 signing certificate that the details screen and the metrics upload show;
 * sha256 is the certificate's fingerprint as colon-separated upper-case hex.
 */
data class SigningCertificateDetails(
    val subject: String,
    val issuer: String,
    val notBefore: Date,
    val notAfter: Date,
    val sha256: String
)

/**
 * The getPackageInfo flags that fill in the signers: signingInfo from API 28, the deprecated
 * signatures before it.
 */
@Suppress("DEPRECATION")
fun signingCertificatePackageInfoFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }

/**
 * The package's signers: with several signers every one of them, else the signing history (original
 * first, current last); older releases and packages without signingInfo give the plain signatures.
 */
@Suppress("DEPRECATION")
fun selectSigningSignatures(packageInfo: PackageInfo): Array<Signature>? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = packageInfo.signingInfo
        // signingInfo is null when the flags did not ask for signing certificates, and the code
        // falls through to signatures.
        if (signingInfo != null) {
            return if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        }
    }
    // Null when the package info was fetched without signature flags.
    return packageInfo.signatures
}

/**
 * Parses the DER bytes of a signature as an X.509 certificate; throws when they are not one.
 */
fun extractSigningCertificateDetails(certificateBytes: ByteArray): SigningCertificateDetails {
    // Bytes that don't parse as a certificate throw CertificateException. The cast assumes the
    // X.509 factory returns X509Certificate.
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
    // Digest of the full DER encoding. 32 bytes print as 32 hex pairs joined by 31 colons, and
    // negative bytes print unsigned, e.g. -1 as FF.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    return SigningCertificateDetails(
        subject = certificate.subjectX500Principal.name,
        issuer = certificate.issuerX500Principal.name,
        notBefore = certificate.notBefore,
        notAfter = certificate.notAfter,
        sha256 = sha256.joinToString(":") { "%02X".format(it) }
    )
}
