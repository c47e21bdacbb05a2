package cm.bouendji.vpn.config

import java.time.Instant

/** Convertit un instant ISO-8601 en millisecondes epoch, ou null s'il est invalide. */
fun parseInstant(value: String): Long? =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
