/*
 * Renders a signing certificate's notBefore value as one Material body-medium text line, called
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

class SignatureNotBeforeText(private val cert: SigningCertificate) {
    @Composable
    operator fun invoke() {
        // The notBefore value is passed to Text without formatting, and its 8.dp bottom padding is
        // smaller than the 12.dp placed after notAfter.
        Text(
            text = cert.notBefore,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }
}
