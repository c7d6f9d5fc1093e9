package cz.brirevex.whittle.desktop

import androidx.compose.ui.window.ApplicationScope

// Ukončení aplikace přes ApplicationScope.
internal fun exitApplicationAction(applicationScope: ApplicationScope): () -> Unit = {
    applicationScope.exitApplication()
}
