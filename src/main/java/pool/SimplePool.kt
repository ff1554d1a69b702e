/*
 * A fixed-capacity LIFO object pool backed by an array. release pushes an instance onto the top,
 * and acquire pops the instance released most recently, or returns null when the pool is empty.
 * Releasing a reference that is already pooled throws, and releasing into a full pool returns
 * false without storing it.
 */
package pool

class SimplePool(maxSize: Int) : Pool {
    private val items: Array<Any?>
    /**
     * Slots [0, size) hold the pooled items, and the remaining slots are null.
     */
    private var size = 0

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.items = arrayOfNulls<Any>(maxSize)
    }

    private fun contains(o: Any): Boolean {
        // Check if the item is in the pool
        for (i in 0 until this.size) {
            // Compares by identity, so distinct but equal objects can both be pooled; the scan is
            // linear in size.
            if (this.items[i] === o) {
                // The reference is in the pool
                return true
            }
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        // Check that the instance isn't already in the pool.
        if (this.contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        // With maxSize 2 and two items pooled, a third release returns false and the instance is
        // not kept.
        if (this.size < this.items.size) {
            this.items[this.size] = instance
            this.size++
            return true
        }
        return false
    }

    override fun acquire(): Any? {
        if (this.size > 0) {
            val lastPooledIndex = this.size - 1
            val instance = this.items[lastPooledIndex]
            // Clearing the slot stops the pool from holding a reference to an instance it has
            // handed out.
            this.items[lastPooledIndex] = null
            this.size--
            return instance
        }
        return null
    }
}
