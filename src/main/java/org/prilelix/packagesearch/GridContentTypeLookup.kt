/*
 * Turns a grid index into a content type by applying contentType to items[index].
 */
package org.prilelix.packagesearch

class GridContentTypeLookup(
    private val contentType: (AppDetails) -> Any?,
    private val items: List<AppDetails>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
