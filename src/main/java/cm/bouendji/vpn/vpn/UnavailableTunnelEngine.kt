package cm.bouendji.vpn.vpn

/**
 * Moteur de remplacement utilisé tant que le moteur sing-box n'est pas intégré.
 * Toutes les opérations échouent avec [reason].
 */
class UnavailableTunnelEngine(private val reason: String = "Moteur sing-box non intégré dans cette version.") : TunnelEngine {
    override val name = "unavailable"
    override val isAvailable = false

    override suspend fun start(request: TunnelRequest): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    /**
     * Only stop succeeds, as a no-op, so callers can always tear down; every other operation fails
     * with reason.
     */
    override suspend fun stop() = Unit
    override suspend fun selectOutbound(tag: String): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override suspend fun measureDelayMs(tag: String, probeUrl: String, timeoutMs: Int): Result<Int> =
        Result.failure(IllegalStateException(reason))
}
