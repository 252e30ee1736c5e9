/*
 * Gives each index a key by applying key to the item stored at that index.
 */
package org.prilelix.packagesearch

class ListUnavailableItemKey(private val key: (AppDetails) -> Any, private val items: List<AppDetails>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
