package cz.brirevex.whittle.desktop

import androidx.compose.ui.window.FrameWindowScope
import cz.brirevex.whittle.desktop.ui.TrackpadMagnify

// Nainstaluje TrackpadMagnify na root panel okna.
internal fun installTrackpadMagnify(frameWindowScope: FrameWindowScope) {
    // Passes the Swing root pane of this specific window.
    TrackpadMagnify.install(frameWindowScope.window.rootPane)
}
