package cm.bouendji.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bus global d'état du tunnel (singleton du processus).
 */
object TunnelStateBus {
    /**
     * The bus starts as STOPPED with no detail.
     */
    private val _state = MutableStateFlow(TunnelState.STOPPED)
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    /** Détail associé à l'état courant, null si aucun. */
    private val _detail = MutableStateFlow<String?>(null)
    val detail: StateFlow<String?> = _detail.asStateFlow()

    /**
     * Each call replaces the detail, so publishing without one resets it to null.
     */
    fun publish(state: TunnelState, detail: String? = null) {
        _detail.value = detail
        _state.value = state  // le détail d'abord : la collecte du state doit voir le détail à jour
    }
}
