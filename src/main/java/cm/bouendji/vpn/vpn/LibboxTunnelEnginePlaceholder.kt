package cm.bouendji.vpn.vpn

private const val TODO_VERIFY_HOW_LIBBOX =
    "TODO(verify against libbox X.Y.Z) : adaptateur non écrit."

/**
 * Moteur de substitution : jamais disponible, chaque opération échoue.
 */
class LibboxTunnelEnginePlaceholder : TunnelEngine {

    override val name = "libbox-placeholder"

    /**
     * Always false; start, selectOutbound and measureDelayMs likewise always return a failure.
     */
    override val isAvailable = false

    override suspend fun start(request: TunnelRequest) = Result.failure<Unit>(
        UnsupportedOperationException(TODO_VERIFY_HOW_LIBBOX),
    )

    /**
     * Nothing is ever started, so stopping has nothing to release.
     */
    override suspend fun stop() {
    }

    override suspend fun selectOutbound(tag: String) = Result.failure<Unit>(
        UnsupportedOperationException("TODO(verify against libbox X.Y.Z) : bascule non écrite."),
    )

    override suspend fun measureDelayMs(tag: String, probeUrl: String, timeoutMs: Int) =
        Result.failure<Int>(
            UnsupportedOperationException("TODO(verify against libbox X.Y.Z) : mesure non écrite."),
        )
}
