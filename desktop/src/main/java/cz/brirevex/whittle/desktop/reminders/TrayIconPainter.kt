package cz.brirevex.whittle.desktop.reminders

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

/**
 * The tray icon, drawn in code rather than bundled as a resource: a simple white check mark in a
 * filled circle.
 *
 * Kept as a [Painter] so it stays resolution-independent and is rasterized at whatever size the
 * tray asks for.
 */
object TrayIconPainter : Painter() {
    override val intrinsicSize = Size(64f, 64f)

    override fun DrawScope.onDraw() {
        // With no radius or center given, this fills the largest circle centered in the drawing
        // bounds.
        drawCircle(color = Color(0xFF3B6E4F))
        val mark = Path().apply {
            // Points are fractions of the current size, so the mark scales; at 64×64 the stroke is
            // about 7 px wide.
            moveTo(size.width * 0.28f, size.height * 0.52f)
            lineTo(size.width * 0.44f, size.height * 0.68f)
            lineTo(size.width * 0.74f, size.height * 0.36f)
        }
        drawPath(
            path = mark,
            color = Color.White,
            style = Stroke(width = size.minDimension * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
