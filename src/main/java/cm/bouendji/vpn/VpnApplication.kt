package cm.bouendji.vpn

import android.app.Application

class VpnApplication : Application() {
    /** Point d'accès DI unique, créé au lancement du processus. */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Reading container before this line throws UninitializedPropertyAccessException.
        container = AppContainer(this)
    }
}
