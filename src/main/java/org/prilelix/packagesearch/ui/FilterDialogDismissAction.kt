/*
 * Callable that calls the dismiss callback directly, with no coroutine and no filter.
 */
package org.prilelix.packagesearch.ui

class FilterDialogDismissAction(private val onDismissRequest: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onDismissRequest()
}
