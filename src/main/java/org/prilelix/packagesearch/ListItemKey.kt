/*
 * Gives each list index a key by applying key to items[index].
 */
package org.prilelix.packagesearch

class ListItemKey(private val key: (AppDetails) -> Any, private val items: List<AppDetails>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
