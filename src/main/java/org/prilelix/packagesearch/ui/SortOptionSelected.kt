/*
 * Packs a sort option and two callbacks into one no-argument click handler.
 */
package org.prilelix.packagesearch.ui

internal fun sortOptionSelected(onSortSelected: (String) -> Unit, option: String, onDismissRequest: () -> Unit): () -> Unit = SortOptionSelected(onSortSelected, option, onDismissRequest)

private class SortOptionSelected(
    private val onSortSelected: (String) -> Unit,
    private val option: String,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    // The option is reported first and the dismiss request runs after it, so the selection is
    // passed on before dismissal.
    override fun invoke() {
        onSortSelected(option)
        onDismissRequest()
    }
}
