/*
 * Builds a no-argument handler that reports the given sort option and then requests dismissal.
 */
package org.prilelix.packagesearch.ui

internal fun sortOptionSelectedNested(onSortSelected: (String) -> Unit, option: String, onDismissRequest: () -> Unit): () -> Unit = SortOptionSelectedNested(onSortSelected, option, onDismissRequest)

private class SortOptionSelectedNested(
    private val onSortSelected: (String) -> Unit,
    private val option: String,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    // Selection always precedes dismissal within a single invocation.
    override fun invoke() {
        onSortSelected(option)
        onDismissRequest()
    }
}
