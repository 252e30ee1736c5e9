/*
 * Ignores its argument and returns null; use the companion instance.
 */
package org.prilelix.packagesearch

class ListNullKey : Function1<Any?, Nothing?> {
    companion object {
        val instance: ListNullKey = ListNullKey()
    }

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
