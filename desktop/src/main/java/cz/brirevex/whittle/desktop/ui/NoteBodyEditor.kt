/*
 * Edits and displays a note's markdown body, with clickable checkboxes. When the mode is not
 * EDITING and the body holds a table, the body is split into blocks and shown as read-only text
 * runs and table views. Otherwise one BasicTextField shows the text through a visual
 * transformation built by liveMarkdown, which is told which lines the selection covers while the
 * field is focused. In both layouts, a press is mapped by checkboxAt through the text layout to a
 * checkbox line. That line goes to toggleCheckbox, which rewrites the shared valueState, then
 * calls onBodyChange and onDiscreteChange in that order.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cz.brirevex.whittle.ui.LiveMarkdown
import cz.brirevex.whittle.ui.LiveMarkdownColors
import cz.brirevex.whittle.ui.MarkdownBlock
import cz.brirevex.whittle.ui.MarkdownTableView
import cz.brirevex.whittle.ui.continueListOnEnter
import cz.brirevex.whittle.ui.linesOfSelection
import cz.brirevex.whittle.ui.liveMarkdown
import cz.brirevex.whittle.ui.splitMarkdownBlocks
import cz.brirevex.whittle.ui.toggleCheckboxAt

@Composable
fun NoteBodyEditor(
    body: String,
    onBodyChange: (String) -> Unit,
    onDiscreteChange: () -> Unit,
    mode: NoteEditorMode,
    placeholder: String,
    resetKey: Any,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = remember(scheme) {
        LiveMarkdownColors(
            syntax = scheme.onSurfaceVariant.copy(alpha = 0.55f),
            link = scheme.primary,
            muted = scheme.onSurfaceVariant,
            codeBackground = scheme.onSurface.copy(alpha = 0.08f),
        )
    }
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        color = scheme.onSurface,
        fontSize = 15.sp,
        lineHeight = 24.sp,
    )
    // Keyed only on resetKey, so later changes to body alone do not reach the field; the local
    // TextFieldValue owns the text until resetKey changes.
    val valueState = remember(resetKey) { mutableStateOf(TextFieldValue(body)) }
    var value by valueState
    var focused by remember { mutableStateOf(false) }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val editing = mode == NoteEditorMode.EDITING

    // Selection lines are passed only while editing with focus; in read mode or unfocused the
    // rendering gets null for every line.
    val activeLines = if (editing && focused) {
        linesOfSelection(value.text, value.selection.start, value.selection.end)
    } else {
        null
    }
    val live = remember(value.text, activeLines, colors) {
        liveMarkdown(value.text, activeLines, colors)
    }
    // pointerInput(resetKey) restarts only with a new body, so its handlers read the latest
    // rendering through this state instead of capturing the first one.
    val liveState = rememberUpdatedState(live)
    val source = value.text
    // The lambda compares its input with the text from this composition; if the field transforms a
    // different text, it builds a fresh rendering so offsets match what is actually laid out.
    val transformation = remember(live) {
        VisualTransformation { input ->
            val l = if (input.text == source) live else liveMarkdown(input.text, activeLines, colors)
            l.toTransformedText()
        }
    }
    // Blocks are used here only to decide whether a table exists and to drive the read-only
    // column.
    val blocks = remember(value.text) { splitMarkdownBlocks(value.text) }
    val hasTable = blocks.any { it is MarkdownBlock.Table }

    // Binds the callbacks and valueState, so both layouts toggle through the same state and report
    // in the same order.
    fun toggleCheckbox(line: Int) = toggleCheckbox(onBodyChange, onDiscreteChange, valueState, line)

    if (!editing && hasTable) {
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
        ) {
            for (block in blocks) {
                when (block) {
                    is MarkdownBlock.Text ->
                        ReadOnlyMarkdown(block.text, textStyle, colors) { line ->
                            toggleCheckbox(block.startLine + line)
                        }
                    is MarkdownBlock.Table ->
                        MarkdownTableView(block.table, textStyle, modifier = Modifier.padding(vertical = 4.dp))
                }
            }
        }
        return
    }

    BoxWithConstraints(modifier) {
        // The field's minimum height is the box's maximum height, so the field fills at least the
        // visible area.
        val minHeight = maxHeight
        Column(
            modifier =
                Modifier
                    .verticalScroll(rememberScrollState())
                    .then(if (editing) Modifier else Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)),
        ) {
            BasicTextField(
                value = value,
                onValueChange = { new ->
                    val changed = new.text != value.text
                    val continued =
                        if (changed) {
                            continueListOnEnter(value.text, value.selection.start, new.text, new.selection.start)
                        } else {
                            null
                        }
                    val final = continued?.let { (t, c) -> TextFieldValue(t, TextRange(c)) } ?: new
                    val didChange = final.text != value.text
                    value = final
                    if (didChange) onBodyChange(final.text)
                },
                readOnly = !editing,
                textStyle = textStyle,
                visualTransformation = transformation,
                onTextLayout = { layout = it },
                cursorBrush = SolidColor(if (editing) scheme.primary else Color.Transparent),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = minHeight)
                        .padding(end = 8.dp)
                        .onFocusChanged { focused = it.isFocused }
                        // A press on a checkbox marker is consumed in the initial pass and toggles that checkbox.
                        // Restarted with resetKey, so a toggle writes through the current body's state.
                        .pointerInput(resetKey) {
                            awaitPointerEventScope {
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    // Only a fresh press (down now, up before) is checked; moves,
                                    // drags and releases pass through untouched.
                                    if (!event.changes.any { it.pressed && !it.previousPressed }) continue
                                    val press = event.changes.last()
                                    val l = layout
                                    if (l != null) {
                                        // Layout and rendering are read at event time, not
                                        // captured when the handler started.
                                        val line = checkboxAt(l, liveState.value, press.position)
                                        if (line != null) {
                                            // Consuming in the Initial pass keeps the field from
                                            // also acting on this press.
                                            press.consume()
                                            toggleCheckbox(line)
                                        }
                                    }
                                }
                            }
                        },
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn beneath the inner field in the same box, and
                        // only for an empty body in edit mode.
                        if (value.text.isEmpty() && editing) {
                            Text(placeholder, style = textStyle.copy(color = scheme.onSurfaceVariant))
                        }
                        inner()
                    }
                },
            )
        }
    }
}

/**
 * Read-only rendering of a table-free [text] run with live markdown styling; checkbox presses are
 * forwarded to [onToggleCheckbox] with lines relative to [text].
 */
@Composable
private fun ReadOnlyMarkdown(
    text: String,
    textStyle: TextStyle,
    colors: LiveMarkdownColors,
    onToggleCheckbox: (localLine: Int) -> Unit,
) {
    // Null selection lines: read-only text is always fully rendered.
    val live = remember(text, colors) { liveMarkdown(text, null, colors) }
    val transformation = remember(live) { VisualTransformation { live.toTransformedText() } }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val liveState = rememberUpdatedState(live)
    // The press handler is never restarted, so it calls the latest toggle (the current body's).
    val onToggle = rememberUpdatedState(onToggleCheckbox)
    BasicTextField(
        value = TextFieldValue(text),
        onValueChange = {},
        readOnly = true,
        textStyle = textStyle,
        visualTransformation = transformation,
        onTextLayout = { layout = it },
        cursorBrush = SolidColor(Color.Transparent),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(end = 8.dp)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a down still be seen after another
                        // handler consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val l = layout
                        val line = l?.let { checkboxAt(it, liveState.value, down.position) }
                        if (line != null) {
                            down.consume()
                            onToggle.value(line)
                        }
                    }
                },
    )
}

/** Flips the checkbox on [line] of the body held in [valueState] and reports the change. */
internal fun toggleCheckbox(
    onBodyChange: (String) -> Unit,
    onDiscreteChange: () -> Unit,
    valueState: MutableState<TextFieldValue>,
    line: Int,
) {
    var value by valueState
    val next = toggleCheckboxAt(value.text, line)
    // An unchanged text means nothing was toggled, so neither callback fires.
    if (next == value.text) return
    // Collapses the selection to its start, clamped to the new length, e.g. start 12 with an
    // 11-character result gives a caret at 11.
    val sel = value.selection.start.coerceAtMost(next.length)
    value = TextFieldValue(next, TextRange(sel))
    onBodyChange(next)
    onDiscreteChange()
}

/**
 * If a press at [pos] (layout coordinates) landed on a checkbox marker, returns its line;
 * the marker's bounding box is widened horizontally by 4px.
 */
internal fun checkboxAt(
    layout: TextLayoutResult,
    live: LiveMarkdown,
    pos: Offset,
): Int? {
    // This offset is a character index in the laid-out text, the nearest one to the press.
    val offset = layout.getOffsetForPosition(pos)
    // The press may map to the offset on the marker or just after it.
    for (off in listOf(offset, offset - 1)) {
        val line = live.checkboxes[off] ?: continue
        // getBoundingBox needs an offset below the laid-out text length, so candidates at or past
        // the end are skipped.
        if (off >= layout.layoutInput.text.length) continue
        val box = layout.getBoundingBox(off)
        // Horizontal tolerance only: for a box from x=100 to 110, x from 96 to 114 hits, while y
        // must lie inside the box's own top and bottom.
        val hitX = pos.x >= box.left - 4f && pos.x <= box.right + 4f
        val hitY = pos.y in box.top..box.bottom
        if (hitX && hitY) return line
    }
    return null
}
