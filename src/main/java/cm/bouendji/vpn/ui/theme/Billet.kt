/*
 * Builds the full colour palette for a theme and light or dark mode, and publishes a default
 * palette through a static CompositionLocal. tokensFor takes a Seed of fixed base colours from
 * seedFor, optionally swaps in an accent parsed from a hex string, then derives the translucent
 * tokens by applying mode-dependent alphas to the seed's ink, accent, gold, danger and note
 * colours. parseHex returns null for a string it cannot parse, so a bad override falls back to the
 * theme's own accent. A composable reading LocalTokens with no provider above it gets the BILLET
 * light palette with no override.
 */
package cm.bouendji.vpn.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import cm.bouendji.vpn.brand.BrandTokens

/** Local CompositionLocal des tokens. */
val LocalTokens = staticCompositionLocalOf { tokensFor(BrandTokens.Theme.BILLET, dark = false, accentHex = null) }

/**
 * Construit la palette complète à partir d’un thème + mode + (optionnel) accent.
 * [accentHex] : surcharge de teinte ; null = accent propre au thème.
 */
fun tokensFor(theme: BrandTokens.Theme, dark: Boolean, accentHex: String?): Tokens {
    val s = seedFor(theme, dark)
    // A null accentHex, or one that parseHex rejects, leaves override null, and the seed's accent
    // is used unchanged.
    val override = accentHex?.let { parseHex(it) }
    val accent = override ?: s.accent
    // With an override, accent-coloured text uses the override colour itself instead of the seed's
    // accentText. For example, BILLET light with "#FF0000" makes accent and accentText both red.
    // With null, they are 0xFF1E6B41 and 0xFF175634.
    val accentText = if (override != null) accent else s.accentText

    // Most tokens are seed colours, or seed colours with a mode-dependent alpha. For example,
    // separator in BILLET light is ink 0xFF121A15 at alpha 0.07. accentSoft, accentGlow, guilloche
    // and guillocheOn are derived from the effective accent, so an override recolours them as
    // well. onAccent still comes from the seed. warning is one fixed colour for every theme and
    // mode.
    return Tokens(
        dark = dark,
        bg = s.bg,
        surface = s.surface,
        surfaceElev = s.surfaceElev,
        separator = s.ink.copy(alpha = if (dark) 0.09f else 0.07f),
        fill = s.ink.copy(alpha = if (dark) 0.11f else 0.13f),
        label = s.ink,
        label2 = s.ink.copy(alpha = 0.62f),
        label3 = s.ink.copy(alpha = if (dark) 0.34f else 0.36f),
        accent = accent,
        accentText = accentText,
        accentSoft = accent.copy(alpha = if (dark) 0.15f else 0.11f),
        accentGlow = accent.copy(alpha = if (dark) 0.30f else 0.32f),
        onAccent = s.onAccent,
        mint = s.mint,
        gold = s.gold,
        goldText = s.goldText,
        goldSoft = s.gold.copy(alpha = if (dark) 0.16f else 0.14f),
        danger = s.danger,
        dangerSoft = s.danger.copy(alpha = if (dark) 0.14f else 0.12f),
        warning = Color(0xFFB7791F),
        inkIcon = s.inkIcon,
        guilloche = accent.copy(alpha = if (dark) 0.20f else 0.30f),
        guillocheOn = accent.copy(alpha = if (dark) 0.55f else 0.62f),
        noteStart = s.noteStart,
        noteEnd = s.noteEnd,
        noteInk = s.noteInk,
        noteLine = s.noteInk.copy(alpha = if (dark) 0.20f else 0.26f),
        noteEdge = s.noteInk.copy(alpha = if (dark) 0.20f else 0.22f),
        glassStrong = if (dark) {
            // The translucent glass colour is built on surface in dark mode and on surfaceElev in
            // light mode, both at alpha 0.86.
            s.surface.copy(alpha = 0.86f)
        } else {
            s.surfaceElev.copy(alpha = 0.86f)
        },
        hud = s.ink.copy(alpha = if (dark) 0.94f else 0.92f),
        onHud = s.bg,
        scrim = (if (dark) Color.Black else Color(0xFF0A120D)).copy(alpha = if (dark) 0.50f else 0.32f),
    )
}

// ──────────────────────────────────────────────────────────────────────────
//  Tables de palettes par thème × mode
// ──────────────────────────────────────────────────────────────────────────

/** Seed interne d’un couple (thème, mode). */
private data class Seed(
    val bg: Color, val surface: Color, val surfaceElev: Color,
    val ink: Color, val accent: Color, val accentText: Color, val onAccent: Color,
    val mint: Color, val gold: Color, val goldText: Color, val danger: Color,
    val inkIcon: Color, val noteStart: Color, val noteEnd: Color, val noteInk: Color,
)

/**
 * This when is used as an expression over the enum with no else branch, so it must cover every
 * Theme constant. Adding a constant will not compile until it gets a branch here. Each branch
 * returns either the dark or the light Seed.
 */
private fun seedFor(theme: BrandTokens.Theme, dark: Boolean): Seed = when (theme) {
    /**
     * BILLET light is also the palette LocalTokens falls back to.
     */
    BrandTokens.Theme.BILLET -> if (dark) Seed(
        bg = Color(0xFF0B100D), surface = Color(0xFF151C17), surfaceElev = Color(0xFF202923),
        ink = Color(0xFFEEF2EC), accent = Color(0xFF8CC56E), accentText = Color(0xFFA6D68C),
        onAccent = Color(0xFF0B1A10), mint = Color(0xFF5E9445), gold = Color(0xFFC9A24E),
        goldText = Color(0xFFDDBA6A), danger = Color(0xFFFF6B57), inkIcon = Color(0xFF4A5A4F),
        noteStart = Color(0xFF1B2D20), noteEnd = Color(0xFF0F1D14), noteInk = Color(0xFFC3E5AE),
    ) else Seed(
        bg = Color(0xFFF6F4EC), surface = Color(0xFFFFFEFA), surfaceElev = Color(0xFFFFFFFF),
        ink = Color(0xFF121A15), accent = Color(0xFF1E6B41), accentText = Color(0xFF175634),
        onAccent = Color.White, mint = Color(0xFF6FA552), gold = Color(0xFFA8822E),
        goldText = Color(0xFF87661F), danger = Color(0xFFC2412D), inkIcon = Color(0xFF2E3D33),
        noteStart = Color(0xFFE7EFDC), noteEnd = Color(0xFFD3E3C5), noteInk = Color(0xFF164A2B),
    )
    /**
     * HALO dark shares its gold and goldText values with BILLET dark, and HALO light shares them
     * with BILLET light.
     */
    BrandTokens.Theme.HALO -> if (dark) Seed(
        bg = Color(0xFF070A12), surface = Color(0xFF111827), surfaceElev = Color(0xFF1B2436),
        ink = Color(0xFFF3F7FF), accent = Color(0xFF4C9BFF), accentText = Color(0xFF7DB6FF),
        onAccent = Color(0xFF041026), mint = Color(0xFF38BDF8), gold = Color(0xFFC9A24E),
        goldText = Color(0xFFDDBA6A), danger = Color(0xFFFF6B6B), inkIcon = Color(0xFF3B4A66),
        noteStart = Color(0xFF15233D), noteEnd = Color(0xFF0B1426), noteInk = Color(0xFFBBD7FF),
    ) else Seed(
        bg = Color(0xFFEDF1F8), surface = Color(0xFFFFFFFF), surfaceElev = Color(0xFFFFFFFF),
        ink = Color(0xFF0A1020), accent = Color(0xFF0A6CE0), accentText = Color(0xFF0A5BC0),
        onAccent = Color.White, mint = Color(0xFF0EA5E9), gold = Color(0xFFA8822E),
        goldText = Color(0xFF87661F), danger = Color(0xFFC9302C), inkIcon = Color(0xFF2A3550),
        noteStart = Color(0xFFDCE8FB), noteEnd = Color(0xFFC6D9F5), noteInk = Color(0xFF0B3470),
    )
    /**
     * In MONO, accent and accentText equal ink in both modes, so every accent-derived token is a
     * translucent copy of the text colour. onAccent equals bg, so content drawn on the accent
     * takes the background colour.
     */
    BrandTokens.Theme.MONO -> if (dark) Seed(
        bg = Color(0xFF0B0B0B), surface = Color(0xFF151515), surfaceElev = Color(0xFF1F1F1F),
        ink = Color(0xFFF4F1EA), accent = Color(0xFFF4F1EA), accentText = Color(0xFFF4F1EA),
        onAccent = Color(0xFF0B0B0B), mint = Color(0xFFA3A3A3), gold = Color(0xFFC8B98F),
        goldText = Color(0xFFD9CCA6), danger = Color(0xFFFF6B57), inkIcon = Color(0xFF3A3A3A),
        noteStart = Color(0xFF222222), noteEnd = Color(0xFF141414), noteInk = Color(0xFFEDE7DA),
    ) else Seed(
        bg = Color(0xFFF6F3EC), surface = Color(0xFFFFFEFA), surfaceElev = Color(0xFFFFFFFF),
        ink = Color(0xFF141210), accent = Color(0xFF141210), accentText = Color(0xFF141210),
        onAccent = Color(0xFFF6F3EC), mint = Color(0xFF6B6B6B), gold = Color(0xFF8A7444),
        goldText = Color(0xFF6E5C35), danger = Color(0xFFB3261E), inkIcon = Color(0xFF3A3632),
        noteStart = Color(0xFFEDE8DC), noteEnd = Color(0xFFDDD6C6), noteInk = Color(0xFF2A2621),
    )
    /**
     * VECTOR uses a saturated green accent in dark mode. Its ink is also green-tinted, so label2
     * and label3, which are alpha copies of ink, stay green too.
     */
    BrandTokens.Theme.VECTOR -> if (dark) Seed(
        bg = Color(0xFF04070A), surface = Color(0xFF08130F), surfaceElev = Color(0xFF0F1F18),
        ink = Color(0xFFC9FFDA), accent = Color(0xFF39FF88), accentText = Color(0xFF6BFFA6),
        onAccent = Color(0xFF02140A), mint = Color(0xFF22C55E), gold = Color(0xFFE6D36A),
        goldText = Color(0xFFF0E08A), danger = Color(0xFFFF5C5C), inkIcon = Color(0xFF1F3A2C),
        noteStart = Color(0xFF0C2418), noteEnd = Color(0xFF06140D), noteInk = Color(0xFF8DFFB8),
    ) else Seed(
        bg = Color(0xFFE9F6ED), surface = Color(0xFFF3FCF6), surfaceElev = Color(0xFFFFFFFF),
        ink = Color(0xFF0A2415), accent = Color(0xFF0E8F4A), accentText = Color(0xFF0B7038),
        onAccent = Color.White, mint = Color(0xFF16A34A), gold = Color(0xFF8F7A1E),
        goldText = Color(0xFF6F5F14), danger = Color(0xFFB03030), inkIcon = Color(0xFF1E3A2A),
        noteStart = Color(0xFFD6F0DF), noteEnd = Color(0xFFBFE5CC), noteInk = Color(0xFF0A4A26),
    )
    /**
     * OTAKU light's gold, 0xFFB7791F, is the same value as the fixed warning colour in tokensFor,
     * so the two tokens look identical in that mode.
     */
    BrandTokens.Theme.OTAKU -> if (dark) Seed(
        bg = Color(0xFF101014), surface = Color(0xFF1A1A22), surfaceElev = Color(0xFF24242E),
        ink = Color(0xFFFAFAFA), accent = Color(0xFFFF4D7D), accentText = Color(0xFFFF7A9C),
        onAccent = Color(0xFF1A0610), mint = Color(0xFF8B5CF6), gold = Color(0xFFFACC15),
        goldText = Color(0xFFFDE047), danger = Color(0xFFFF5B5B), inkIcon = Color(0xFF3A3A48),
        noteStart = Color(0xFF2A1420), noteEnd = Color(0xFF180B12), noteInk = Color(0xFFFFBC93),
    ) else Seed(
        bg = Color(0xFFFDFDFD), surface = Color(0xFFFFFFFF), surfaceElev = Color(0xFFFFFFFF),
        ink = Color(0xFF0B0B0B), accent = Color(0xFFE11D5A), accentText = Color(0xFFC0184C),
        onAccent = Color.White, mint = Color(0xFF7C3AED), gold = Color(0xFFB7791F),
        goldText = Color(0xFF8F5E14), danger = Color(0xFFC0283F), inkIcon = Color(0xFF2B2B33),
        noteStart = Color(0xFFFFE4EC), noteEnd = Color(0xFFFFCCDA), noteInk = Color(0xFF7A0E30),
    )
}

/** Parse `"#RRGGBB"` → Color, ou null si invalide. */
private fun parseHex(hex: String): Color? {
    // android.graphics.Color.parseColor throws IllegalArgumentException on text it cannot read.
    // runCatching turns that into null. The parsed int, alpha included, becomes the Compose Color.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
}
