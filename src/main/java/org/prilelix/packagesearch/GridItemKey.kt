/*
 * Gives each grid index a key by applying key to items[index].
 */
package org.prilelix.packagesearch

class GridItemKey(private val key: (AppDetails) -> Any, private val items: List<AppDetails>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
