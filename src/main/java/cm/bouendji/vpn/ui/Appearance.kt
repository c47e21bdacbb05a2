/*
 * Theme choices with their French display labels, stored by enum name.
 */
package cm.bouendji.vpn.ui

enum class Appearance(val label: String) {
    AUTO("Système"), LIGHT("Clair"), DARK("Sombre")
}
