package cm.bouendji.vpn.vpn

/**
 * Interface du moteur de tunnel.
 */
interface TunnelEngine {
    val name: String
    val isAvailable: Boolean

    /**
     * Errors come back through Result rather than being thrown. stop returns nothing and cannot
     * report failure.
     */
    suspend fun start(request: TunnelRequest): Result<Unit>
    suspend fun stop()

    suspend fun selectOutbound(tag: String): Result<Unit>

    /** Outbound courant d'un groupe ; non disponible par défaut. */
    suspend fun currentOutbound(group: String): Result<String> =
        Result.failure(UnsupportedOperationException("Lecture du groupe non disponible."))

    /**
     * Délai mesuré pour un outbound, en millisecondes.
     */
    suspend fun measureDelayMs(
        tag: String,
        probeUrl: String = DEFAULT_PROBE_URL,
        timeoutMs: Int = 5000
    ): Result<Int>

    /** Compteurs montants/descendants ; non disponibles par défaut. */
    suspend fun trafficTotals(): Result<TrafficTotals> =
        Result.failure(UnsupportedOperationException("Compteurs non disponibles."))

    companion object {
        // This endpoint answers HTTP 204 with no body, which keeps the probe response minimal.
        const val DEFAULT_PROBE_URL = "https://www.gstatic.com/generate_204"
    }
}
