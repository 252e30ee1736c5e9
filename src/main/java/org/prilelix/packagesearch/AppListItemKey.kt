package org.prilelix.packagesearch

/**
 * Adapts a per-item key function to the index-based form the grid calls.
 */
internal class AppListItemKey(
    private val key: (AppDetails) -> Any,
    private val items: List<AppDetails>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
