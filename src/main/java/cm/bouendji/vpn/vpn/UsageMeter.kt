package cm.bouendji.vpn.vpn

import cm.bouendji.vpn.crypto.SecureStore
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.net.ApiClient.ConfigReportDto
import cm.bouendji.vpn.net.ApiClient.UsageDto
import java.time.LocalDate

/**
 * Compte-rendu de consommation : cumule par jour les octets et la durée du tunnel,
 * met en file les résultats de configuration, et envoie le tout à `telemetry`.
 */
class UsageMeter(private val store: SecureStore) {

    private var lastUp = -1L
    private var lastDown = -1L
    private val pending = ArrayDeque<ConfigReportDto>()

    /** Ajoute au cumul du jour les octets reçus depuis le dernier échantillon. */
    @Synchronized
    fun onTotals(totals: TrafficTotals, elapsedSeconds: Int) {
        rollDay()
        // Première mesure ou compteur qui baisse (nouvelle session) : on compte le total tel quel.
        val addUp = if (lastUp >= 0 && totals.uploadBytes >= lastUp) totals.uploadBytes - lastUp else totals.uploadBytes
        val addDown = if (lastDown >= 0 && totals.downloadBytes >= lastDown) totals.downloadBytes - lastDown else totals.downloadBytes
        lastUp = totals.uploadBytes
        lastDown = totals.downloadBytes

        put(KEY_UP, get(KEY_UP) + addUp)
        put(KEY_DOWN, get(KEY_DOWN) + addDown)
        put(KEY_SECONDS, get(KEY_SECONDS) + elapsedSeconds)
    }

    @Synchronized
    fun resetSession() {
        // The next sample is then counted whole instead of as a difference.
        lastUp = -1L
        lastDown = -1L
    }

    @Synchronized
    fun report(configId: String, ok: Boolean, latencyMs: Int?) {
        // The queue holds at most 200 reports; when full, the oldest is dropped.
        if (pending.size >= MAX_PENDING) pending.removeFirst()
        // Latency is sent only for successful reports; failures carry null.
        pending.addLast(ConfigReportDto(configId, ok, latencyMs?.takeIf { ok }))
    }

    /** Cumul du jour, durée plafonnée à 24 h. */
    @Synchronized
    fun today(): UsageDto {
        rollDay()
        val day = store.getString(KEY_DAY) ?: LocalDate.now().toString()
        return UsageDto(day, get(KEY_UP), get(KEY_DOWN), get(KEY_SECONDS).coerceAtMost(24 * 3600L).toInt())
    }

    /** Envoie un lot au backend ; le remet en tête de file en cas d'échec. */
    suspend fun flush(api: ApiClient) {
        // Usage is the whole day's running total, resent on every flush.
        val usage = today()
        val batch = synchronized(this) {
            val n = minOf(pending.size, BATCH)
            List(n) { pending.removeFirst() }
        }
        runCatching { api.telemetry(usage, batch) }.onFailure {
            // Re-adding in reverse with addFirst puts the batch back at the head in its original
            // order.
            synchronized(this) { batch.asReversed().forEach { pending.addFirst(it) } }
        }
    }

    private fun rollDay() {
        val day = LocalDate.now().toString()
        if (store.getString(KEY_DAY) != day) {
            store.putString(KEY_DAY, day)
            // A new date clears all counters, so the previous day's totals are gone unless already
            // flushed.
            put(KEY_UP, 0); put(KEY_DOWN, 0); put(KEY_SECONDS, 0)
        }
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private fun get(key: String) = store.getString(key)?.toLongOrNull() ?: 0L
    private fun put(key: String, value: Long) = store.putString(key, value.toString())

    private companion object {
        const val KEY_DAY = "usage.day"
        const val KEY_UP = "usage.up"
        const val KEY_DOWN = "usage.down"
        const val KEY_SECONDS = "usage.seconds"
        const val BATCH = 20
        const val MAX_PENDING = 200
    }
}
