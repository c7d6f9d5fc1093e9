/*
 * Checks that generated Compose resources load from the classpath. A string is formatted with two
 * arguments, and the icon file's first four bytes are masked with 0xFF so they compare as unsigned
 * values.
 */
package cz.brirevex.whittle.desktop.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopResourcesTest {
    @Test
    fun stringsAndIconResolveFromTheClasspath() = runBlocking {
        assertEquals("Version 2.1 is available. You are using version 2.0.", getString(Res.string.update_text, "2.1", "2.0"))
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), Res.readBytes("drawable/whittle_icon.png").take(4).map { it.toInt() and 0xFF })
    }
}
