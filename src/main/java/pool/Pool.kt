package pool

/**
 * A pool of reusable instances.
 */
interface Pool {
    /** Returns a pooled instance, or null when the pool is empty. */
    fun acquire(): Any?

    /** Returns the instance to the pool; false when the pool is full. */
    fun release(instance: Any): Boolean
}
