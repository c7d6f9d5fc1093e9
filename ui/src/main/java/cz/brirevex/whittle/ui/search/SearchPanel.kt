/*
 * Renders a global search UI in Compose: a single-line field, a debounced background search, and a
 * grouped, keyboard-navigable result list. SearchPanel passes the query and sources to
 * searchPanelHits off the main thread through produceState. It groups the returned hits by kind in
 * groupOrder, caps each group at PER_GROUP, and numbers the visible hits so that one selected
 * index drives key handling, row tinting and scrolling. HitRow draws each hit with its icon, and
 * highlighted paints the matched title and snippet ranges. SearchScreen wraps the panel as a
 * full-size page whose back arrow and Esc share one callback.
 */
package cz.brirevex.whittle.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.search_group_maps
import cz.brirevex.whittle.ui.resources.search_group_notes
import cz.brirevex.whittle.ui.resources.search_group_projects
import cz.brirevex.whittle.ui.resources.search_group_tasks
import cz.brirevex.whittle.ui.resources.search_group_vault
import cz.brirevex.whittle.ui.resources.search_clear
import cz.brirevex.whittle.ui.resources.search_close
import cz.brirevex.whittle.ui.resources.search_hint
import cz.brirevex.whittle.ui.resources.search_locked_vaults
import cz.brirevex.whittle.ui.resources.search_more
import cz.brirevex.whittle.ui.resources.search_no_results
import cz.brirevex.whittle.ui.resources.search_placeholder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Visible hits per group. With 8, a group of 11 hits shows 8 rows and then a More row counting 3,
 * and the 3 hidden hits cannot be reached with the keys.
 */
private const val PER_GROUP = 8

/** Order in which the result groups are listed. */
private val groupOrder = listOf(
    SearchKind.TASK,
    SearchKind.NOTE,
    SearchKind.MAP,
    SearchKind.PROJECT,
    SearchKind.VAULT_NOTE,
)

/**
 * Has no else branch, so it must cover every kind, and a new kind will not compile until it gets a
 * heading here.
 */
private fun label(kind: SearchKind): StringResource = when (kind) {
    SearchKind.TASK -> Res.string.search_group_tasks
    SearchKind.NOTE -> Res.string.search_group_notes
    SearchKind.MAP -> Res.string.search_group_maps
    SearchKind.PROJECT -> Res.string.search_group_projects
    SearchKind.VAULT_NOTE -> Res.string.search_group_vault
}

/**
 * The global-search panel: a search field over tasks, notes, projects and vaults, results grouped
 * by kind with each matched range highlighted.
 *
 * This is the **body only** — no chrome, no scrim, no container. The caller owns presentation.
 *
 * [onBack] is supplied **only** when the panel is a page: it shows a back arrow in place of the
 * field's magnifier. Esc always calls [onDismiss].
 *
 * Selection is one index over every visible hit, not a per-group cursor. ↑↓ move across group
 * boundaries, Enter opens the selected hit.
 */
@Composable
fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    tasks: List<Task>,
    notes: List<Note>,
    projects: List<Project>,
    vaults: List<VaultSearchSource>,
    lockedVaults: Int,
    onOpen: (SearchHit) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** Non-null ⇒ page presentation: back arrow instead of magnifier. */
    onBack: (() -> Unit)? = null,
) {
    // Searched off the composition thread; recomputed whenever the query or any source changes.
    val hits by produceState(emptyList<SearchHit>(), query, tasks, notes, projects, vaults) {
        // A blank query clears the results and skips both the debounce and the search.
        if (query.isBlank()) {
            value = emptyList()
            return@produceState
        }
        // produceState restarts its producer whenever a key changes, cancelling this coroutine
        // inside delay, so typing faster than 120 ms searches only the last query.
        delay(120) // debounce
        // searchPanelHits runs on the Default dispatcher, and its result is assigned to value back
        // in the producer's context.
        value = withContext(Dispatchers.Default) {
            searchPanelHits(query, tasks, notes, projects, vaults)
        }
    }

    // Flattened to one navigable list. A group over its visible cap ends in a single
    // non-selectable "+N more" row.
    val rows = remember(hits) {
        // index counts only hits that get a row, so Row.Hit indices run 0..n-1 in display order
        // and equal each hit's position in selectable. For example, 10 task hits and 3 note hits
        // give Header, hits 0–7, More(2), Header, hits 8–10.
        buildList {
            var index = 0
            // groupBy keeps each kind's hits in the order searchPanelHits returned them, so take
            // keeps the first PER_GROUP of that order.
            val byKind = hits.groupBy { it.kind }
            for (kind in groupOrder) {
                val group = byKind[kind].orEmpty()
                // A kind with no hits gets no header.
                if (group.isEmpty()) continue
                add(Row.Header(kind))
                group.take(PER_GROUP).forEach { add(Row.Hit(it, index++)) }
                if (group.size > PER_GROUP) add(Row.More(group.size - PER_GROUP))
            }
        }
    }
    // Backs key navigation, and its size is the modulus for wrap-around.
    val selectable = remember(rows) { rows.filterIsInstance<Row.Hit>() }
    // Keying remember on rows gives a fresh state when results change, so an old index never
    // points past a shorter list.
    var selected by remember(rows) { mutableIntStateOf(0) } // new results ⇒ back to the top hit
    val listState = rememberLazyListState()

    // Keep the selected hit scrolled into view.
    LaunchedEffect(selected, rows) {
        // Converts the hit index into its position in rows, which also holds headers and More
        // rows; it is -1 when there are no rows.
        val at = rows.indexOfFirst { it is Row.Hit && it.index == selected }
        // Scrolls to the row above the hit so that a preceding header stays visible; for the first
        // hit at rows position 1 this targets position 0, and coerceAtLeast keeps a hit at
        // position 0 from giving -1.
        if (at >= 0) listState.animateScrollToItem((at - 1).coerceAtLeast(0))
    }

    // Focus the field as soon as the panel is shown.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet, and runCatching swallows that,
        // so the panel still opens, only without focus.
        runCatching { focus.requestFocus() }
    }

    Column(modifier) {
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                // ↑↓ move the selection, Enter opens it, Esc dismisses.
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown is handled, so each press acts once. This preview handler runs
                    // before the TextField sees the key, so a consumed key never reaches its text
                    // editing.
                    when (e.key) {
                        Key.DirectionDown -> {
                            if (selectable.isNotEmpty()) {
                                // Wraps from last to first: with 11 hits, selection 10 becomes 0.
                                selected = (selected + 1) % selectable.size
                            }
                            // Consumed even with no hits, so the arrow never passes through to the
                            // field.
                            true
                        }
                        Key.DirectionUp -> {
                            if (selectable.isNotEmpty()) {
                                // Adding size before the modulus keeps the result non-negative:
                                // from 0 with 11 hits, (0 - 1 + 11) % 11 = 10.
                                selected = (selected - 1 + selectable.size) % selectable.size
                            }
                            true
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            // getOrNull makes Enter a no-op when there are no hits.
                            selectable.getOrNull(selected)?.let { onOpen(it.hit) }
                            true
                        }
                        Key.Escape -> {
                            // Consumed so the key does nothing further in the field after
                            // dismissal.
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                },
            // search_hint is the blank-state text under the field, so the field's own placeholder
            // is the short one.
            placeholder = {
                Text(
                    text = stringResource(Res.string.search_placeholder),
                )
            },
            // Page: back arrow. Otherwise: magnifier.
            leadingIcon = {
                if (onBack != null) {
                    // The arrow calls onBack rather than onDismiss; SearchScreen passes the same
                    // lambda to both.
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(Res.string.search_close),
                        )
                    }
                } else {
                    // Decorative, so it has no content description.
                    Icon(Icons.Filled.Search, null)
                }
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown only for non-empty text. Clearing goes through onQueryChange, so the
                    // caller keeps owning the query state.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = stringResource(Res.string.search_clear),
                        )
                    }
                }
            },
            // The IME "Search" action opens the selected hit.
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { selectable.getOrNull(selected)?.let { onOpen(it.hit) } }),
            singleLine = true,
            // Transparent container and indicator: the field draws no border of its own.
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        HorizontalDivider()

        // A blank query shows the hint before rows is checked at all. rows stays empty both when
        // nothing matched and until the debounced search for a newly typed query assigns hits.
        when {
            query.isBlank() -> Hint(stringResource(Res.string.search_hint))
            // weight with fill = false lets the list be only as tall as its rows while capping it
            // at the space left, so the locked-vault notice below stays on screen.
            rows.isEmpty() -> Hint(stringResource(Res.string.search_no_results))
            else -> LazyColumn(
                Modifier
                    // Takes the remaining height of the column.
                    .weight(1f, fill = false)
                    .fillMaxWidth(),
                state = listState,
            ) {
                // Rows are addressed by position with no keys, and each hit's selected flag is
                // recomputed from row.index against selected on recomposition.
                items(rows.size) { i ->
                    when (val row = rows[i]) {
                        is Row.Header -> Text(
                            stringResource(label(row.kind)),
                            Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        is Row.Hit -> HitRow(row.hit, row.index == selected) { onOpen(row.hit) }
                        is Row.More -> Text(
                            stringResource(Res.string.search_more, row.count),
                            Modifier.padding(start = 52.dp, end = 0.dp, top = 2.dp, bottom = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Locked-vault notice, shown only while there is a query.
        if (lockedVaults > 0 && query.isNotBlank()) {
            // Any positive count shows the notice, below either the results or the no-results
            // hint.
            HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative icon; the count is carried by the text.
                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(Res.string.search_locked_vaults, lockedVaults),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Shared by the blank-query and no-results states.
    Text(
        text,
        Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Only tasks switch icon on done. Every other kind has a fixed icon, and VAULT_NOTE uses the same
 * lock icon as the locked-vault notice.
 */
private fun icon(hit: SearchHit): ImageVector = when (hit.kind) {
    SearchKind.TASK -> if (hit.done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked
    SearchKind.NOTE -> Icons.AutoMirrored.Filled.Notes
    SearchKind.MAP -> Icons.Filled.AccountTree
    SearchKind.PROJECT -> Icons.Filled.Folder
    SearchKind.VAULT_NOTE -> Icons.Filled.Lock
}

@Composable
private fun HitRow(hit: SearchHit, selected: Boolean, onClick: () -> Unit) {
    // One style serves both the title matches and the snippet matches.
    val hl = SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    // background and clickable come before padding, so the selection tint and the click area cover
    // the padded edges of the row too.
    Row(
        Modifier
            .fillMaxWidth()
            // The selected row gets a tinted background.
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top padding nudges the icon down so it sits level with the first line of the title.
        Icon(
            icon(hit),
            null,
            Modifier
                .padding(top = 2.dp)
                .size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the title take only its own width so the context follows right
                // after it, while the weight still makes the title ellipsize before the context is
                // squeezed out.
                Text(
                    highlighted(hit.title, hit.titleMatches, hl),
                    Modifier.weight(1f, fill = false),
                    color = if (hit.done) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        textDecoration = if (hit.done) TextDecoration.LineThrough else null,
                    ),
                )
                // A null context drops both the spacer and the text.
                hit.context?.let {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A null snippet leaves only the title line; a snippet gets up to two lines.
            hit.snippet?.let {
                Text(
                    highlighted(it, hit.snippetMatches, hl),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Paints the matched ranges in [style]; ranges that start before or end past the text are skipped. */
private fun highlighted(text: String, ranges: List<IntRange>, style: SpanStyle): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so that addStyle offsets index into it directly.
    append(text)
    for (range in ranges) {
        // IntRange is inclusive, so the exclusive end is last + 1: range 0..2 on "Groceries"
        // styles "Gro". A range that runs past the text, such as 5..20 on 9 characters, is dropped
        // whole rather than clipped.
        if (range.first >= 0 && range.last < text.length) {
            addStyle(style, range.first, range.last + 1)
        }
    }
}

/**
 * The search page: the shared [SearchPanel] full-size, with a back arrow in the field. Both the
 * back arrow and Esc call [onBack].
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    tasks: List<Task>,
    notes: List<Note>,
    projects: List<Project>,
    vaults: List<VaultSearchSource>,
    lockedVaults: Int,
    onOpen: (SearchHit) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Esc and the back arrow both leave the page through onBack, and fillMaxSize is chained after
    // the caller's modifier.
    SearchPanel(
        query = query,
        onQueryChange = onQueryChange,
        tasks = tasks,
        notes = notes,
        projects = projects,
        vaults = vaults,
        lockedVaults = lockedVaults,
        onOpen = onOpen,
        onDismiss = onBack,
        onBack = onBack, // page presentation ⇒ back arrow
        modifier = modifier.fillMaxSize(),
    )
}
