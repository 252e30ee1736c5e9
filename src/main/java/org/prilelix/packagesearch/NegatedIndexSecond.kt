/*
 * Returns -value, so -5 gives 5; Int.MIN_VALUE wraps back to itself.
 */
package org.prilelix.packagesearch

private class NegatedIndexSecond : Function1<Int, Int> {
    companion object {
        val instance: NegatedIndexSecond = NegatedIndexSecond()
    }

    override fun invoke(value: Int): Int {
        return -value
    }

}
