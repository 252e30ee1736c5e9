/*
 * Ignores its argument and returns null; the companion holds a shared instance.
 */
package org.prilelix.packagesearch

class ListNullContentType() : Function1<Any?, Nothing?> {
    companion object {
        val instance: ListNullContentType = ListNullContentType()
    }

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
