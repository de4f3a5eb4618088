package hydraulic.utils.grabbag

/**
 * The entry of [map] whose key is [wanted], else the one with the lowest key above it, else the one with the highest
 * key below it. [map] must not be empty.
 */
fun <K : Comparable<K>, V> selectNearestPreferringGreater(map: Map<K, V>, wanted: K): Pair<K, V> {
    require(map.isNotEmpty())
    val sorted = map.entries.sortedBy { it.key }
    val entry = sorted.firstOrNull { it.key >= wanted } ?: sorted.last()
    return entry.key to entry.value
}
