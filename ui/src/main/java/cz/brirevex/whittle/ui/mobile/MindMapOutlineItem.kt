/*
 * Renders one row of a mind map's outline inside a lazy list. The row reads its OutlineRow from
 * the shared list by index and asks caller-supplied lookups for the node's kind and label. Taps,
 * long presses, collapse toggles and task toggles are reported back through callbacks; the row
 * holds no state of its own, and selection and collapse state arrive as selectedId and collapsed.
 * Each row lays out a collapse chevron, the kind icon drawn by NodeIcon and the label in one
 * horizontal line, and the centre node gets a divider beneath it.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.ui.mindmap.MIND_MAP_CENTER_ID
import cz.brirevex.whittle.ui.mindmap.MindMapNodeKind

/**
 * Draws the outline row at index; index must be a valid position in items, or the lookup throws
 * IndexOutOfBoundsException.
 */
@Composable
private fun LazyItemScope.MindMapOutlineItem(
    index: Int,
    items: List<OutlineRow>,
    kindOf: (String) -> MindMapNodeKind,
    selectedId: String,
    colors: ColorScheme,
    onLongPress: (OutlineRow) -> Unit,
    onSelect: (OutlineRow) -> Unit,
    onToggleTask: (String) -> Unit,
    labelOf: (String) -> String,
    collapsed: Set<String>,
    onToggleCollapse: (String) -> Unit
) {
    val row = items[index]
    val kind = kindOf(row.id)
    val selected = row.id == selectedId
    // A selected row is tinted with the primary colour at 15% alpha. Start padding is 8 +
    // max(depth - 1, 0) * 20 dp, so depths 0 and 1 both get 8dp and depth 3 gets 48dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.primary.copy(alpha = 0.15f) else Color.Transparent)
            .pointerInput(row.id) {
                // Keying pointerInput on row.id restarts the detector when the row's id changes,
                // so the gesture lambdas refer to the current row; a long press reports
                // onLongPress and a plain tap reports onSelect.
                detectTapGestures(
                    onLongPress = { onLongPress(row) },
                    onTap = { onSelect(row) }
                )
            }
            .padding(start = (8 + (row.depth - 1).coerceAtLeast(0) * 20).dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 28dp box is reserved even when there is no chevron, so labels at the same depth line
        // up.
        Box(
            modifier = Modifier
                .size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            if (row.hasChildren) {
                val isCollapsed = row.id in collapsed
                // A collapsed node shows a right chevron and an expanded one shows expand-more.
                // Clicking only reports the id; the caller owns and updates the collapsed set.
                Icon(
                    imageVector = if (isCollapsed) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(20.dp).clickable { onToggleCollapse(row.id) }
                )
            }
        }
        // Ideas are tinted onSurface, and every other kind uses primary.
        NodeIcon(
            kind,
            tint = if (kind is MindMapNodeKind.Idea) colors.onSurface else colors.primary,
            onToggleTask = onToggleTask
        )
        // Only the centre label uses titleMedium. Missing nodes are greyed out and struck through,
        // and done tasks are struck through as well.
        Text(
            labelOf(row.id),
            style = if (row.id == MIND_MAP_CENTER_ID) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            color = if (kind.isMissing) colors.onSurfaceVariant else colors.onSurface,
            textDecoration = if (kind.isDoneTask || kind.isMissing) TextDecoration.LineThrough else null
        )
    }
    // The divider follows only the centre row, setting it apart from the rows below.
    if (row.id == MIND_MAP_CENTER_ID) HorizontalDivider(color = colors.outline)
}

/**
 * The node's kind icon: the map icon for the centre, a bullet for an idea, a note icon for a note
 * link, and for a task link a check circle that toggles the task (a dangling link does nothing).
 */
@Composable
private fun NodeIcon(kind: MindMapNodeKind, tint: Color, onToggleTask: (String) -> Unit) {
    // Every kind is drawn in this shared 20dp slot with an 8dp end gap, so labels start at the
    // same offset.
    val slot = Modifier.padding(end = 8.dp).size(20.dp)
    when (kind) {
        MindMapNodeKind.Center -> Icon(Icons.Filled.AccountTree, null, slot, tint = tint)
        is MindMapNodeKind.Idea -> Box(slot, contentAlignment = Alignment.Center) {
            // The bullet is only 8dp and is centred inside the full slot so it keeps the same
            // width as the other icons.
            Icon(Icons.Filled.Circle, null, Modifier.size(8.dp), tint = tint)
        }
        is MindMapNodeKind.NoteRef -> Icon(Icons.AutoMirrored.Filled.StickyNote2, null, slot, tint = tint)
        is MindMapNodeKind.TaskRef -> Icon(
            if (kind.isDoneTask) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            null,
            slot.clickable(enabled = kind.task != null) { onToggleTask(kind.taskId) },
            tint = tint,
        )
    }
}
