package cm.bouendji.vpn.ui.theme
