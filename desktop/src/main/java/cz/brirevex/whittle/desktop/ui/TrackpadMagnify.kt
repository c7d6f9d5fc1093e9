package cz.brirevex.whittle.desktop.ui

import java.lang.reflect.Proxy
import javax.swing.JComponent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// ---- Trackpad (macOS) pinch → a SharedFlow<Float> ----
//
//  The magnify gesture is picked up through the Apple AWT gesture listener
//  (`com.apple.eawt.event.MagnificationListener`), which only exists on macOS.
//
//  This file installs it reflectively and is a complete no‑op on other OSes.
//  The `runCatching` below is **intentional**: silently failing to install the
//  magnify listener is the desired behavior when EAWT is absent — a trackpad
//  gesture simply does not happen, nothing else changes.
//
object TrackpadMagnify {

    /**
     * No replay, so late collectors miss earlier pinches.
     */
    private val _events = MutableSharedFlow<Float>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Magnification amounts reported by the trackpad pinch gesture. */
    val events: SharedFlow<Float> = _events

    private var installed = false

    /** Install the EAWT magnify listener on [component]. Idempotent.
     *   Silent no‑op on non‑macOS systems. */
    fun install(component: JComponent) {
        // After one successful install, calls for any other component are ignored too.
        if (installed) return
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (!os.contains("mac")) return
        runCatching {
            // com.apple.eawt.event.GestureUtilities.addGestureListenerTo(JComponent, GestureListener)
            val gestureUtilsCls = Class.forName("com.apple.eawt.event.GestureUtilities")
            val listenerCls = Class.forName("com.apple.eawt.event.GestureListener")
            val magnifyCls = Class.forName("com.apple.eawt.event.MagnificationListener")
            // Object methods on the proxy also reach this handler, so equals, hashCode and
            // toString need real answers; a null hashCode would fail on unboxing.
            val magnifyListener = Proxy.newProxyInstance(
                magnifyCls.classLoader,
                arrayOf(magnifyCls),
            ) { proxy, method, args ->
                when (method.name) {
                    "magnify" -> {
                        // eawt.MagnificationEvent.getMagnification(): double
                        val event = args!![0]
                        val getMagnification = event.javaClass.getMethod("getMagnification")
                        // tryEmit never suspends the gesture callback. With the drop-oldest buffer
                        // it always succeeds, and with no collector the amount is discarded.
                        _events.tryEmit((getMagnification.invoke(event) as Double).toFloat())
                        null
                    }
                    "toString" -> "TrackpadMagnify"
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> null
                }
            }
            gestureUtilsCls.getMethod(
                "addGestureListenerTo", JComponent::class.java, listenerCls,
            ).invoke(null, component, magnifyListener)
            // Set only after the reflective call returns, so a failed attempt leaves it false and
            // a later call tries again.
            installed = true
        }
    }
}
