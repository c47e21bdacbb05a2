package cm.bouendji.vpn.ui.screens

// Rethrows the given throwable unchanged.
private fun rethrow(thrown: Throwable): Nothing = throw thrown
