/*
 * Signs a user in or registers a new account, first enrolling the device when no device token is
 * stored, and returns the API's session response.
 */
package cm.bouendji.vpn.ui

import android.os.Build
import cm.bouendji.vpn.BuildConfig
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.net.ApiClient

internal suspend fun AppController.authenticateSession(
    form: AuthForm,
    dial: String,
): ApiClient.SessionResponse {
    val api = container.api
    // Enrollment is attempted only while no device token exists, and always before the login or
    // register call.
    if (container.deviceAuth.deviceToken() == null) {
        api.enroll(Build.MODEL, BuildConfig.VERSION_NAME)
    }
    return when (form.register) {
        false -> api.login(BrandTokens.appId, form.email.trim(), form.password)
        true -> {
            // Digits only, without leading zeros, prefixed by the dial code
            val digits = form.phone.filter { it.isDigit() }.trimStart('0')
            // For dial 237 and phone "0 12-34", digits become "1234" and "+2371234" is sent; first
            // names and last name are trimmed and joined by one space.
            api.register(
                BrandTokens.appId,
                form.email.trim(),
                form.password,
                "${form.firstNames.trim()} ${form.lastName.trim()}",
                "+$dial$digits",
                BrandTokens.defaultLocale,
                form.referral,
            )
        }
    }
}
