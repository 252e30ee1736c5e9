/*
 * Renders a card body listing an app's signature hash strings and, when any exist, its signing
 * certificate fields, and copies a hash to the clipboard when its row is tapped.
 * SignaturesCardContent walks each signature map in a fixed algorithm order and shows only the
 * keys that map contains. Its taps go to copyHashToClipboard along with the clipboard manager,
 * context and toast text the caller passes in. copyHashToClipboard writes a plain-text clip and
 * shows a toast only on versions below API 33.
 */
package org.prilelix.packagesearch.ui

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.AppDetails
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.SigningCertificate

/**
 * Each entry of signatureHashes is one signature's map from an algorithm key such as "sha256" to
 * its hash text. The certificate section comes from appDetails.signingCertificates and is laid out
 * independently of the hash list, so either part can be empty while the other shows.
 */
@Composable
internal fun ColumnScope.SignaturesCardContent(
    signatureHashes: List<Map<String, String>>,
    appDetails: AppDetails,
    clipboardManager: ClipboardManager,
    context: Context,
    toastCopied: String
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.app_details_signatures_title),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.app_details_certification_subtitle),
            style = MaterialTheme.typography.labelMedium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Numbered labels appear only when there is more than one signature: two maps produce
        // "Signature 1" and "Signature 2", while a single map gets no label.
        signatureHashes.forEachIndexed { index, signature ->
            if (signatureHashes.size > 1) {
                Text(
                    text = "Signature ${index + 1}",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            // Iterating this list rather than the map fixes the display order whatever order the
            // map holds its entries in. Keys missing from this list are never shown.
            val orderedHashTypes = listOf("md5", "sha1", "sha1_base64", "sha256", "sha256_base64")
            orderedHashTypes.forEach { algorithm ->
                val displayName = when (algorithm) {
                    "md5" -> "MD5"
                    "sha1" -> "SHA-1"
                    "sha256" -> "SHA-256"
                    "sha1_base64" -> "SHA-1 (Base64)"
                    "sha256_base64" -> "SHA-256 (Base64)"
                    else -> algorithm
                }
                val hash = signature[algorithm]
                // An absent key skips both its label and its value, so a map holding only "sha256"
                // renders a single SHA-256 pair.
                if (hash != null) {
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Horizontal scrolling keeps a long hash on one line instead of wrapping it.
                    // Tapping anywhere in the row copies the full hash, not just the visible part.
                    Row(
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .clickable {
                                copyHashToClipboard(
                                    clipboardManager,
                                    hash,
                                    context,
                                    toastCopied
                                )
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = hash,
                            style = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
            // The 12dp gap separates consecutive signatures and is left out after the last one, so
            // three signatures get two gaps.
            if (index != signatureHashes.size - 1) {
                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        // When the certificate list is empty, the whole section is omitted, including its title
        // and spacing.
        if (appDetails.signingCertificates.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_details_certificates_title),
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Certificates follow the same rule as signatures: numbered labels appear only when
            // there are two or more.
            appDetails.signingCertificates.forEachIndexed { index, cert ->
                if (appDetails.signingCertificates.size > 1) {
                    Text(
                        text = "Certificate ${index + 1}",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                Text(
                    text = stringResource(R.string.app_details_certification_subject),
                    style = MaterialTheme.typography.bodySmall
                )
                // The certificate fields use SelectionContainer so the user can select and copy
                // text by hand, whereas hash rows copy their whole value on a tap.
                SelectionContainer {
                    Text(
                        text = cert.subject,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = stringResource(R.string.app_details_certification_issuer),
                    style = MaterialTheme.typography.bodySmall
                )
                SelectionContainer {
                    Text(
                        text = cert.issuer,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = stringResource(R.string.app_details_certification_issued),
                    style = MaterialTheme.typography.bodySmall
                )
                // notBefore appears under the issued label and notAfter under the expires label.
                // Both strings are shown exactly as the certificate object holds them, with no
                // formatting here.
                SelectionContainer {
                    Text(
                        text = cert.notBefore,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = stringResource(R.string.app_details_certification_expires),
                    style = MaterialTheme.typography.bodySmall
                )
                SelectionContainer {
                    Text(
                        text = cert.notAfter,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Called from each hash row's click handler. toastCopied is the already-resolved message, so this
 * function needs no string resources of its own.
 */
internal fun copyHashToClipboard(
    clipboardManager: ClipboardManager,
    hash: String,
    context: Context,
    toastCopied: String
) {
    // "hash value" is the ClipData description label; only the hash itself becomes the clip's
    // text.
    val clipboardEntry = ClipEntry(ClipData.newPlainText("hash value", hash))
    clipboardManager.setClip(clipboardEntry)

    // On API 33 and above no toast is shown; on older versions a short toast confirms the copy.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(
            context,
            toastCopied,
            Toast.LENGTH_SHORT
        ).show()
    }
}
