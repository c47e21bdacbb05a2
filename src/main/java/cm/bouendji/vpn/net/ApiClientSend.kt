/*
 * Sends one HTTP request on the IO dispatcher and returns the status, body text and headers
 * without reading the API envelope. Only a transport IOException becomes an ApiException with
 * status 0 and the NETWORK code. Every HTTP status, errors included, comes back as a RawResponse.
 */
package cm.bouendji.vpn.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envoi HTTP bas niveau : renvoie la reponse brute (statut, corps, en-tetes)
 * sans analyser l'enveloppe.
 */
internal suspend fun ApiClient.sendRaw(
    body: String?,
    path: String,
    method: String,
    bearerToken: String?,
    extraHeaders: Map<String, String>,
): RawResponse = withContext(Dispatchers.IO) {
    val reqBody = body?.toByteArray(Charsets.UTF_8)?.toRequestBody(ApiClient.JSON_MEDIA)
    val builder = Request.Builder()
        .url(baseUrl + path)
        .method(method, reqBody)
        .apply {
            if (body != null) header("Content-Type", "application/json; charset=utf-8")
            header("Accept", "application/json")
            header("User-Agent", "vpn-android")
            header(HEADER_APP_ID, appId)
            if (bearerToken != null) header("Authorization", "Bearer $bearerToken")
            // Extra headers are applied last, and header() replaces any same-named value, so a
            // caller can override any default set above.
            for ((name, value) in extraHeaders) header(name, value)
        }
    // Seul l'echec de transport devient une erreur reseau.
    val reply = try {
        http.newCall(builder.build()).execute()
    } catch (t: IOException) {
        throw ApiException(0, ApiCodes.NETWORK, "Serveur injoignable.", cause = t)
    }
    // use closes the reply once the body is read. The clock is synced from every reply, whatever
    // its status.
    reply.use { response ->
        val text = response.body?.string().orEmpty()
        syncClockFromHeaders(response.headers)
        RawResponse(response.code, text, response.headers)
    }
}
