/*
 * Maps an index to a content type by applying contentType to the item stored at that index.
 */
package org.prilelix.packagesearch

class ListUnavailableContentTypeLookup(
    private val contentType: (AppDetails) -> Any?,
    private val items: List<AppDetails>
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
