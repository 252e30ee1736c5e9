/*
 * Callable that launches a coroutine which applies a colon-joined user-type filter and then
 * dismisses.
 */
package org.prilelix.packagesearch.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyUserTypeLauncher(
    private val scope: CoroutineScope,
    private val onApplyFilter: (String) -> Unit,
    private val filterType: String,
    private val filterTypeUser: String,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // For example, "t" and "u" give "t:u", and onDismissRequest runs only after this call
            // returns.
            onApplyFilter("$filterType:$filterTypeUser")
            onDismissRequest()
        }
    }
}
