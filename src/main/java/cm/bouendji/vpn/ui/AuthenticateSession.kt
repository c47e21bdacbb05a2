package cm.bouendji.vpn.ui

import android.os.Build
import cm.bouendji.vpn.net.ApiClient

internal suspend fun AppController.authenticateSession(
    form: AuthForm,
    dial: String,
): ApiClient.SessionResponse {
    val api = container.api
    // Enrollment runs only when no device token exists yet, and always before login or register.
    if (container.deviceAuth.deviceToken() == null) {
        api.enroll(Build.MODEL, "1.0.0-beta.2")
    }
    return when (form.register) {
        false -> api.login("00000000-0000-0000-0000-000000000000", form.email.trim(), form.password)
        true -> {
            // Digits only, without leading zeros, prefixed by the dial code
            val digits = form.phone.filter { it.isDigit() }.trimStart('0')
            // Example: dial "237" and phone "06 12-34" give "+23761234".
            api.register(
                "00000000-0000-0000-0000-000000000000",
                form.email.trim(),
                form.password,
                "${form.firstNames.trim()} ${form.lastName.trim()}",
                "+$dial$digits",
                "fr",
                form.referral,
            )
        }
    }
}
