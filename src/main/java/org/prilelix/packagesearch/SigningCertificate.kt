/*
 * Holds the subject, issuer and validity dates of a signing certificate as strings.
 */
package org.prilelix.packagesearch

data class SigningCertificate(
    val subject: String,
    val issuer: String,
    val notBefore: String,
    val notAfter: String
)
