package cm.bouendji.vpn.net

import cm.bouendji.vpn.config.BundlePayload

/** Resultat du transfert conditionnel du bundle : neuf ou inchange. */
sealed interface BundleFetch {
    /** Nouveau bundle, avec son ETag et sa revision. */
    data class Fresh(
        val payload: BundlePayload,
        val etag: String?,
        val revision: Long,
    ) : BundleFetch

    /** Le bundle en cache est inchange — rien a ecrire. */
    data object NotModified : BundleFetch
}
