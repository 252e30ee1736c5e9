/*
 * Callable that launches a coroutine which applies a colon-joined unavailable-state filter and
 * then dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyUnavailableStateLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterState: String,
    private val filterStateUnavailable: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // invoke does not wait for the coroutine, and within it the filter is applied before
        // dismissal.
        scope.launch {
            onApplyFilter("$filterState:$filterStateUnavailable")
            onDismissRequest()
        }
    }
}
