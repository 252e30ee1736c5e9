/*
 * Ignores its argument and returns null; callers can share the companion instance.
 */
package org.prilelix.packagesearch

class GridNullKey : Function1<Any?, Nothing?> {
    companion object {
        val instance: GridNullKey = GridNullKey()
    }

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
