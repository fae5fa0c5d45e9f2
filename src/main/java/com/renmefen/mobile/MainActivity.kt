package com.renmefen.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.LocalNotifier
import com.renmefen.mobile.ui.shell.KrmRootContent
import com.renmefen.mobile.ui.theme.KrmAppearance
import com.renmefen.mobile.ui.theme.KrmMaterialTheme

/**
 * Seule Activity : porte l'[AuthStore] (ViewModel sur le dépôt de l'application), le thème et la racine
 * Compose. Les liens `krm://` et les notifications touchées deviennent la route en attente du shell.
 */
class MainActivity : ComponentActivity() {

    private val store: AuthStore by viewModels {
        viewModelFactory { initializer { AuthStore((application as KrmApp).authRepository) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KrmAppearance.init(this)
        if (savedInstanceState == null) handleLink(intent)
        setContent {
            CompositionLocalProvider(LocalAuthStore provides store) {
                KrmMaterialTheme(store.primaryColor) { KrmRootContent(store) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /** Cible d'une notification de cette installation (nonce vérifié) ou lien `krm://` reçu. */
    private fun handleLink(intent: Intent?) {
        val target = when {
            intent == null -> null
            LocalNotifier.isTrusted(this, intent) -> intent.getStringExtra(LocalNotifier.EXTRA_TARGET)
            Brand.isAppScheme(intent.data?.scheme) -> intent.dataString
            else -> null
        }
        if (target != null) store.pendingRoute = target
    }
}
