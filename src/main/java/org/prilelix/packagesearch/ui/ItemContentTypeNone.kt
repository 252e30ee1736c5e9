/*
 * A content-type function that ignores its argument and always returns null.
 */
package org.prilelix.packagesearch.ui

object ItemContentTypeNone : (Any?) -> Unit? {
    override fun invoke(obj: Any?): Nothing? {
        return null
    }
}
