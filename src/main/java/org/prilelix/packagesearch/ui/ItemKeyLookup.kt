/*
 * Maps an index to the key function's result for items[index].
 */
package org.prilelix.packagesearch.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
