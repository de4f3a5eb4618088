/*
 * Hands out backing stores, each on its own hidden file beside the destination, and closes all of
 * them together.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

internal class NIOScatterGatherBackingStoreSupplier(private val destination: Path) : ScatterGatherBackingStoreSupplier, AutoCloseable {
    private val count = AtomicInteger()
    private val streams = ConcurrentLinkedQueue<NIOScatterGatherBackingStore>()
    override fun close() {
        streams.forEach { it.close() }
    }

    /**
     * The counter gives each store a distinct suffix, so destination out.zip yields
     * .out.zip-fragment-1, then .out.zip-fragment-2.
     */
    override fun get(): ScatterGatherBackingStore = NIOScatterGatherBackingStore(destination.parent.resolve(".${destination.fileName}-fragment-${count.incrementAndGet()}")).also { streams += it }
}
