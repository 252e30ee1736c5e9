/*
 * Maps an index to contentType of items[index]; out-of-range indexes throw.
 */
package org.prilelix.packagesearch.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
