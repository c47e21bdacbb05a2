package cm.bouendji.vpn.net

import java.security.MessageDigest

/**
 * Canonisation de la preuve d'appareil. Les cinq lignes, dans cet ordre, separees
 * par un seul `\n`, SANS `\n` final :
 *
 * ```
 * MAJUSCULE(methode)
 * chemin encode tel que transmis, query exclue
 * sha256 du corps brut, hexadecimal minuscule
 * timestamp
 * nonce
 * ```
 */
object DeviceProof {
    fun canonical(
        method: String,
        path: String,
        body: String,
        timestamp: String,
        nonce: String,
    ): String {
        // Both require calls throw IllegalArgumentException.
        require(path.startsWith("/")) { "chemin attendu commençant par / : $path" }
        require('?' !in path) { "le chemin signé ne contient pas de query" }
        // An empty body still hashes to the SHA-256 of zero bytes, so this line is never blank.
        val bodyHash = sha256Hex(body.toByteArray(Charsets.UTF_8))
        return buildString {
            append(method.uppercase())
            append('\n')
            append(path) // encode tel que transmis
            append('\n')
            append(bodyHash)
            append('\n')
            append(timestamp)
            append('\n')
            // No newline follows the nonce. Adding one would change the signed bytes.
            append(nonce)
        }
    }

    fun sha256Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking maps a signed byte into 0..255, so -1 becomes 255 and then "ff". Without it,
            // ushr on a negative value indexes out of range.
            val value = b.toInt() and 0xff
            out.append(HEX[value ushr 4]).append(HEX[value and 0x0f])
        }
        return out.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()
}
