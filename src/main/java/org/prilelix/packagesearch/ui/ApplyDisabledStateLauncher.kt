/*
 * Callable that launches a coroutine in the given scope, applies a colon-joined state filter, then
 * dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyDisabledStateLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterState: String,
    private val filterStateDisabled: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // invoke returns right away, while the filter and dismiss calls run in order inside the
        // coroutine.
        scope.launch {
            // For example, "s" and "d" produce "s:d", and dismissal runs only after this call
            // returns.
            onApplyFilter("$filterState:$filterStateDisabled")
            onDismissRequest()
        }
    }
}
