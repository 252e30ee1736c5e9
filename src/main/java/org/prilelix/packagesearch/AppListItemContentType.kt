package org.prilelix.packagesearch

/**
 * Adapts a per-item content-type function to index-based lookup.
 */
internal class AppListItemContentType(
    private val contentType: (AppDetails) -> Any?,
    private val items: List<AppDetails>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
