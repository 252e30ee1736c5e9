/*
 * Renders a signing certificate's notAfter value as one Material body-medium text line, called
 * like a composable through invoke.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.SigningCertificate

class SignatureNotAfterText(private val cert: SigningCertificate) {
    @Composable
    operator fun invoke() {
        // The notAfter value is passed to Text as it is, with no formatting, and 12.dp of bottom
        // padding separates it from what follows.
        Text(
            text = cert.notAfter,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}
