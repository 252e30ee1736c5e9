/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package org.prilelix.packagesearch

class ListContentTypeLookup(
    private val contentType: (AppDetails) -> Any?,
    private val items: List<AppDetails>
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
