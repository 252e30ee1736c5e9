/*
 * Callable that launches a coroutine which applies a colon-joined type filter and then dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplySystemTypeLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterType: String,
    private val filterTypeSystem: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // For example, "t" and "sys" give "t:sys", and dismissal follows only after this call
            // returns.
            onApplyFilter("$filterType:$filterTypeSystem")
            onDismissRequest()
        }
    }
}
