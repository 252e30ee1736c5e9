package org.prilelix.packagesearch

/**
 * Content-type callback that puts every item into the single null content type.
 */
internal object NullItemContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
