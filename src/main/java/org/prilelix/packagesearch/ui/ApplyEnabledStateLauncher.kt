/*
 * Callable that launches a coroutine which applies a colon-joined state filter and then dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyEnabledStateLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterState: String,
    private val filterStateEnabled: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            onApplyFilter("$filterState:$filterStateEnabled")
            onDismissRequest()
        }
    }
}
