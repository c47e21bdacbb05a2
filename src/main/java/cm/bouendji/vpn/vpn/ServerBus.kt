package cm.bouendji.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bus de diffusion de l'état des serveurs, du nœud actif, des messages
 * et du trafic vers l'UI.
 */
object ServerBus {
    const val AUTO = "auto"

    private val _servers = MutableStateFlow<List<ServerStatus>>(emptyList())
    /** Toute publication est intégrale : le bus ne connaît pas les deltas. */
    val servers: StateFlow<List<ServerStatus>> = _servers.asStateFlow()

    private val _active = MutableStateFlow<String?>(null)
    /** Tag du nœud actif. */
    val active: StateFlow<String?> = _active.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    /** Message transitoire d'état. */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _traffic = MutableStateFlow<TrafficTotals?>(null)
    val traffic: StateFlow<TrafficTotals?> = _traffic.asStateFlow()

    /** Publie une nouvelle liste : la mesure déjà connue d'un serveur survit. */
    fun setServers(list: List<ServerStatus>) {
        // Keyed by configId. If the old list holds duplicate ids, the last one wins.
        val previous = _servers.value.associateBy { it.configId }
        _servers.value = list.map { fresh ->
            val old = previous[fresh.configId]
            if (old == null) {
                fresh
            } else {
                // Descriptive fields come from the new entry, and the measurement carries over.
                // Servers missing from the new list are dropped.
                fresh.copy(latencyMs = old.latencyMs, probe = old.probe, method = old.method)
            }
        }
    }

    /** Applique transform au seul serveur portant configId. */
    fun update(configId: String, transform: (ServerStatus) -> ServerStatus) {
        // update may rerun transform under contention, so transform must have no side effects. An
        // unknown configId leaves the list unchanged.
        _servers.update { servers ->
            servers.map { server ->
                if (server.configId == configId) transform(server) else server
                }
            }
    }

    fun setActive(configId: String?) {
        _active.value = configId
    }

    fun setNotice(message: String?) {
        _notice.value = message
    }

    fun setTraffic(totals: TrafficTotals?) {
        _traffic.value = totals
    }
}
