/*
 * Collects a RelayDiscovery's dependencies and settings through chained setters, each returning
 * this builder, then build checks that the two required services were set and passes everything to
 * the constructor. Config and clock start at defaults when never set.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock

/**
 * Builder for creating RelayDiscovery instances.
 */
class RelayDiscoveryBuilder {
    private var relayService: RelayService? = null
    private var peerRegistry: PeerRegistry? = null
    private var config: RelayConfig = RelayConfig()
    private var clock: Clock = SystemClock()

    fun relayService(service: RelayService): RelayDiscoveryBuilder {
        this.relayService = service
        return this
    }

    fun peerRegistry(registry: PeerRegistry): RelayDiscoveryBuilder {
        this.peerRegistry = registry
        return this
    }

    fun config(config: RelayConfig): RelayDiscoveryBuilder {
        this.config = config
        return this
    }

    fun clock(clock: Clock): RelayDiscoveryBuilder {
        this.clock = clock
        return this
    }

    fun selectionStrategy(strategy: RelaySelectionStrategy): RelayDiscoveryBuilder {
        // Copies the current config, so a later config() call replaces the strategy chosen here,
        // while config() then selectionStrategy() keeps both.
        this.config = config.copy(selectionStrategy = strategy)
        return this
    }

    fun build(): RelayDiscovery {
        // Throws IllegalStateException when relayService() was never called; the registry is
        // checked the same way on the next line.
        val service = relayService ?: throw IllegalStateException("RelayService is required")
        val registry = peerRegistry ?: throw IllegalStateException("PeerRegistry is required")

        return RelayDiscovery(
            relayService = service,
            peerRegistry = registry,
            config = config,
            clock = clock
        )
    }
}
