/*
 * Searches tasks, notes, projects and vault notes in memory. The raw query is split into words,
 * tag filters and project filters, all normalized to lowercase without diacritics. `searchAll`
 * wraps each item in a `Candidate`. `match` applies the tag and project filters, scores each word
 * against title, tags, context and body, and computes highlight ranges for the title and a body
 * snippet. Hits are then sorted. Query and text go through the same normalization, so both
 * substring tests and character offsets line up.
 */
package cz.brirevex.whittle.ui.search

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.core.sync.vault.VaultNote
import kotlin.time.Instant

/** Prefixy filtru podle projektu — česky i anglicky. */
private val projectPrefixes = listOf("projekt:", "project:")

/**
 * Rozebere řádek hledání. `#tag` → filtr, `projekt:`/`project:` → filtr,
 * zbytek jsou slova (každé musí v hledané položce někde být).
 */
fun parseSearchQuery(raw: String): SearchQuery {
    val words = mutableListOf<String>()
    val tags = mutableListOf<String>()
    val projects = mutableListOf<String>()
    raw.split(Regex("\\s+")).filter(String::isNotBlank).forEach { token ->
        val projectPrefix = projectPrefixes.firstOrNull { token.startsWith(it, ignoreCase = true) }
        when {
            // A lone "#" has length 1, so it falls through and is searched as an ordinary word.
            // The tag check comes first, so "#projekt:x" becomes a tag rather than a project
            // filter.
            token.length > 1 && token.startsWith("#") -> tags += normalizeForSearch(token.drop(1))
            // A bare "projekt:" with no name becomes an ordinary word. The prefix test ignores
            // case, so "Project:Home" becomes the project filter "home".
            projectPrefix != null && token.length > projectPrefix.length ->
                projects += normalizeForSearch(token.drop(projectPrefix.length))
            else -> words += normalizeForSearch(token)
        }
    }
    return SearchQuery(words, tags, projects)
}

/**
 * Each character here maps to the character at the same index in `FOLD_TO`, so the two strings
 * must stay aligned. Every input character yields exactly one output character, and `snippetOf`
 * depends on that to reuse normalized indexes in the original text.
 */
private const val FOLD_FROM = "áàâäãåąāăčćçďđéèêëěęēėíìîïīįľĺłňńñóòôöõőøōřŕšśşșťţțúùûüůűūųýÿžźżæœß"
private const val FOLD_TO = "aaaaaaaaacccddeeeeeeeeiiiiiilllnnnoooooooorrsssstttuuuuuuuuyyzzzaos"

/** Normalizuje text pro porovnání — lowercase + odstranění diakritiky (á→a). */
fun normalizeForSearch(text: String): String =
    text.map { c ->
        val lower = c.lowercaseChar()
        // Characters below 'À', which include all of ASCII, cannot be in the table and skip the
        // lookup.
        if (lower < 'À') return@map lower
        FOLD_FROM.indexOf(lower).takeIf { it >= 0 }?.let { FOLD_TO[it] } ?: lower
    }.joinToString("")

private fun String.isWordStart(index: Int): Boolean =
    index == 0 || !this[index - 1].isLetterOrDigit()

/**
 * Collects the occurrences of every word, sorts them by start and merges ranges that overlap or
 * touch. For example, ranges 0..1 and 2..3 merge into 0..3 because 2 <= 1 + 1.
 */
private fun matchRanges(normalized: String, words: List<String>): List<IntRange> {
    val ranges = words.flatMap { word ->
        buildList {
            var from = 0
            while (true) {
                val at = normalized.indexOf(word, from)
                if (at < 0) break
                add(at until at + word.length)
                // The search resumes after the whole match, so occurrences of one word never
                // overlap: "aa" in "aaa" yields only 0..1.
                from = at + word.length
            }
        }
    }
    return ranges.sortedBy { it.first }.fold(mutableListOf()) { merged, range ->
        val last = merged.lastOrNull()
        if (last != null && range.first <= last.last + 1)
            merged[merged.lastIndex] = last.first..maxOf(last.last, range.last)
        else merged += range
        merged
    }
}

/**
 * Skóre slova v jednom poli: shoda celého pole, shoda na začátku pole,
 * na začátku slova uvnitř textu, nebo kdekoli.
 */
private fun fieldScore(text: String, word: String, whole: Int, start: Int, wordStart: Int, anywhere: Int): Int =
    when {
        // Tiers are tried from best to worst. If the word is absent, the loop never runs and the
        // result is 0.
        text == word -> whole
        text.startsWith(word) -> start
        else -> {
            var best = 0
            var at = text.indexOf(word)
            while (at >= 0) {
                best = maxOf(best, if (text.isWordStart(at)) wordStart else anywhere)
                // A word-start hit is the best this loop can find for every caller, because each
                // one passes `wordStart` >= `anywhere`. For "bbab ab" and "ab", index 2 scores
                // `anywhere`, then index 5 (after a space) scores `wordStart` and stops the loop.
                if (best == wordStart) break
                at = text.indexOf(word, at + 1)
            }
            best
        }
    }

/**
 * The snippet begins up to 40 characters before the first match and is at most 160 characters
 * long.
 */
private const val SNIPPET_BEFORE = 40
private const val SNIPPET_LENGTH = 160

/** Výřez z těla textu kolem první shody (v originále) + rozsahy shod v něm. */
private fun snippetOf(body: String, words: List<String>): Pair<String, List<IntRange>>? {
    if (words.isEmpty() || body.isBlank()) return null
    // Line breaks and tabs become spaces so the snippet is a single line. The length is unchanged,
    // so indexes in `body`, `flat` and `normalized` all coincide.
    val flat = body.map { if (it == '\n' || it == '\r' || it == '\t') ' ' else it }.joinToString("")
    val normalized = normalizeForSearch(flat)
    // The earliest position of any query word. If the words matched only the title, tags or
    // context, there is no snippet.
    val first = words.mapNotNull { normalized.indexOf(it).takeIf { at -> at >= 0 } }.minOrNull() ?: return null
    var start = (first - SNIPPET_BEFORE).coerceAtLeast(0)
    if (start > 0) {
        // Moves the start to just after the first space before the match, so the snippet does not
        // begin mid-word. For example, with first = 100 and start = 60, a space at 63 moves start
        // to 64.
        flat.indexOf(' ', start).takeIf { it in start until first }?.let { start = it + 1 }
    }
    val end = (start + SNIPPET_LENGTH).coerceAtMost(flat.length)
    val raw = flat.substring(start, end)
    val leading = raw.length - raw.trimStart().length
    val text = raw.trim()
    val prefix = if (start > 0) "…" else ""
    val suffix = if (end < flat.length) "…" else ""
    // Converts window indexes to indexes in the displayed string. It adds the one-character "…"
    // prefix and subtracts the trimmed leading whitespace. For example, with the prefix present
    // and 2 trimmed spaces, shift = -1.
    val shift = prefix.length - leading
    val normalizedWindow = normalized.substring(start, end)
    val ranges = matchRanges(normalizedWindow, words)
        .map { it.first + shift..it.last + shift }
        .filter { it.first >= prefix.length && it.last < prefix.length + text.length }
    return (prefix + text + suffix) to ranges
}

/** Položka jen v paměti hledačky — ať score/matcher nemusí znát domény. */
private class Candidate(
    val kind: SearchKind,
    val target: SearchTarget,
    val title: String,
    val context: String?,
    val body: String,
    val tags: Collection<String>,
    val projectName: String?,
    val done: Boolean,
    val updatedAt: Instant,
)

/**
 * Returns null if the query is empty, a tag or project filter fails, or any word is found nowhere.
 */
private fun match(candidate: Candidate, query: SearchQuery): SearchHit? {
    if (query.isEmpty) return null
    val normalizedTags = candidate.tags.map(::normalizeForSearch)
    /**
     * Every wanted tag must equal a candidate tag or be its ancestor, so "#prace" matches
     * "prace/klient".
     */
    val tagsMatch = query.tags.all { wanted ->
        normalizedTags.any { it == wanted || it.startsWith("$wanted/") }
    }
    if (!tagsMatch) return null
    if (query.projects.isNotEmpty()) {
        // Project filters are substring tests on the project name. Candidates without a project
        // are excluded whenever any project filter is given.
        val project = candidate.projectName?.let(::normalizeForSearch) ?: return null
        if (query.projects.any { it !in project }) return null
    }

    var score = 0
    val title = normalizeForSearch(candidate.title)
    val body = normalizeForSearch(candidate.body)
    val context = normalizeForSearch(candidate.context.orEmpty())
    for (word in query.words) {
        // A word counts only its best field, and title hits weigh most. For example, the query
        // "nakup mleko" on the title "Nákup" with "mleko" inside the body scores 120 + 8 = 128.
        val wordScore = maxOf(
            fieldScore(title, word, whole = 120, start = 90, wordStart = 70, anywhere = 40),
            if (normalizedTags.any { word in it }) 30 else 0,
            fieldScore(context, word, whole = 20, start = 20, wordStart = 15, anywhere = 8),
            fieldScore(body, word, whole = 25, start = 20, wordStart = 15, anywhere = 8),
        )
        // Every word must appear somewhere, so the words combine as AND.
        if (wordScore == 0) return null
        score += wordScore
    }

    val snippet = snippetOf(candidate.body, query.words)
    return SearchHit(
        kind = candidate.kind,
        target = candidate.target,
        title = candidate.title,
        context = candidate.context,
        snippet = snippet?.first,
        titleMatches = matchRanges(title, query.words),
        snippetMatches = snippet?.second ?: emptyList(),
        done = candidate.done,
        score = score,
        updatedAt = candidate.updatedAt,
    )
}

/** Text myšlenkové mapy řádek po řádku, bez odrážek a koncových `^id` kotev. */
private fun mapText(markdown: String): String =
    markdown.lines().joinToString("\n") { line ->
        line.trim().removePrefix("- ").removePrefix("* ")
            .replace(Regex("(^|\\s)\\^[A-Za-z0-9-]+$"), "")
            .let { if (it == "-") "" else it }
    }

/**
 * Hledá napříč úkoly, poznámkami, projekty a vaulty. Hotové položky jsou
 * vždy za nehotovými, dál se řadí podle skóre a času změny.
 */
fun searchAll(
    query: String,
    tasks: List<Task>,
    notes: List<Note>,
    projects: List<Project>,
    /** Poznámky z vaultů — prohledávají se i obsahem. */
    vaults: List<VaultSearchSource> = emptyList(),
): List<SearchHit> {
    val parsed = parseSearchQuery(query)
    // A query with no tokens returns nothing rather than listing every item.
    if (parsed.isEmpty) return emptyList()

    // Tasks and notes whose `projectId` is not in this map get a null project name, so project
    // filters drop them.
    val projectNames = projects.associate { it.id to it.name }
    val candidates = buildList {
        tasks.forEach { task ->
            val projectName = task.projectId?.let(projectNames::get)
            add(Candidate(
                kind = SearchKind.TASK,
                target = SearchTarget.TaskTarget(task.id),
                title = task.title,
                context = projectName,
                // Poznámka k úkolu se hledá stejně — je to jeho obsah.
                body = task.description.orEmpty(),
                tags = task.tags,
                projectName = projectName,
                done = task.status == TaskStatus.DONE || task.status == TaskStatus.CANCELLED,
                updatedAt = task.updatedAt,
            ))
        }
        notes.forEach { note ->
            val map = note.isMindMap
            // Mind maps are searched by their cleaned outline text and reported as MAP. A note at
            // the root of the path gets a null context.
            add(Candidate(
                kind = if (map) SearchKind.MAP else SearchKind.NOTE,
                target = SearchTarget.NoteTarget(note.path),
                title = note.title,
                context = note.path.substringBeforeLast('/', "").ifEmpty { null },
                body = if (map) mapText(note.rawMarkdown) else note.rawMarkdown,
                tags = note.tags,
                projectName = note.projectId?.let(projectNames::get),
                done = false,
                updatedAt = note.updatedAt,
            ))
        }
        // A project's own name doubles as its `projectName`, so "projekt:x" also finds the project
        // itself.
        projects.forEach { project ->
            add(Candidate(
                kind = SearchKind.PROJECT,
                target = SearchTarget.ProjectTarget(project.id),
                title = project.name,
                context = null,
                body = "",
                tags = emptySet(),
                projectName = project.name,
                done = false,
                // Projekt nemá čas změny — při shodném skóre skončí na konci.
                updatedAt = Instant.DISTANT_PAST,
            ))
        }
        // Folder entries are skipped. The context reads "vault / folder", or just the vault name
        // for notes at the vault root.
        vaults.forEach { vault ->
            vault.notes.filterNot(VaultNote::isFolder).forEach { note ->
                val context = listOfNotNull(vault.vaultName, note.folder.takeIf(String::isNotEmpty))
                    .joinToString(" / ").takeIf(String::isNotEmpty)
                add(Candidate(
                    kind = SearchKind.VAULT_NOTE,
                    target = SearchTarget.VaultNoteTarget(vault.vaultId, note.id),
                    title = note.title,
                    context = context,
                    body = note.markdown,
                    tags = note.tags,
                    // Vaulty nejsou projekty — žádný filtr projekt: je netrefí.
                    projectName = null,
                    done = false,
                    updatedAt = note.updatedAt,
                ))
            }
        }
    }

    // `false` sorts before `true`, so open items come first. Within that, higher score comes
    // first, then the most recently changed.
    return candidates.mapNotNull { match(it, parsed) }
        .sortedWith(
            compareBy<SearchHit> { it.done }
                .thenByDescending { it.score }
                .thenByDescending { it.updatedAt },
        )
}
