/*
 * Clears the search by passing an empty query to the change callback.
 */
package org.prilelix.packagesearch

class ClearSearchQueryAction(
    private val onSearchQueryChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() = onSearchQueryChange(
        ""
    )
}
