/*
 * Negates its Int argument, e.g. 3 gives -3; Int.MIN_VALUE overflows to itself.
 */
package org.prilelix.packagesearch

private class NegatedIndexFirst : Function1<Int, Int> {
    companion object {
        val instance: NegatedIndexFirst = NegatedIndexFirst()
    }

    override fun invoke(value: Int): Int {
        return -value
    }

}
