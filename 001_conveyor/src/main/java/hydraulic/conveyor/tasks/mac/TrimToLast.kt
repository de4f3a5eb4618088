package hydraulic.conveyor.tasks.mac

/** Removes all but the last [n] entries in iteration order, and returns this map. */
fun <K, V> MutableMap<K, V>.trimToLast(n: Int): Map<K, V> {
    // With n at or above size nothing goes, and with n at or below 0 the map empties. Size 5 and n
    // 2 drops the first 3.
    val excess = keys.take(maxOf(0, size - n))
    keys.removeAll(excess.toSet())
    return this
}
