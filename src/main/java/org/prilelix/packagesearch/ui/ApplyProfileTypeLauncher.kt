/*
 * Callable that launches a coroutine to apply a filter made from the profile and other type
 * strings, then dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyProfileTypeLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterTypeProfile: String,
    private val filterTypeOther: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The filter key is the profile string, then a colon, then the other-type string;
            // dismissal waits until this call returns.
            onApplyFilter("$filterTypeProfile:$filterTypeOther")
            onDismissRequest()
        }
    }
}
