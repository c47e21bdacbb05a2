/*
 * Stands in as a TunnelEngine that reports itself unavailable: start, selectOutbound and
 * measureDelayMs return a failed Result holding UnsupportedOperationException instead of throwing,
 * and the inherited currentOutbound and trafficTotals defaults fail too.
 */
package cm.bouendji.vpn.vpn

private const val ADAPTER_NOT_WRITTEN =
    "Adaptateur non écrit."

/**
 * Moteur de substitution : jamais disponible, chaque opération échoue.
 */
class LibboxTunnelEnginePlaceholder : TunnelEngine {

    override val name = "libbox-placeholder"

    override val isAvailable = false

    override suspend fun start(request: TunnelRequest) = Result.failure<Unit>(
        UnsupportedOperationException(ADAPTER_NOT_WRITTEN),
    )

    /**
     * Does nothing, so stopping this engine can never fail.
     */
    override suspend fun stop() {
    }

    override suspend fun selectOutbound(tag: String) = Result.failure<Unit>(
        UnsupportedOperationException("Bascule non écrite."),
    )

    override suspend fun measureDelayMs(tag: String, probeUrl: String, timeoutMs: Int) =
        Result.failure<Int>(
            UnsupportedOperationException("Mesure non écrite."),
        )
}
