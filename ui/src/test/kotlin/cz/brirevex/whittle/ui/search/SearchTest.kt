/*
 * Tests searchPanelHits over tasks, notes, projects and vault notes, and tests parseSearchQuery.
 * The hits helper gives empty defaults, so each case lists only the sources it needs. The cases
 * fix rank order and scores, tag and project filters, and accent- and case-insensitive matching.
 * They also cover snippets with match ranges, mind-map notes and vault results.
 */
package cz.brirevex.whittle.ui.search

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.sync.vault.VaultNote
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class SearchTest {
    private val t0 = Instant.fromEpochSeconds(1_000)

    private fun task(id: String, title: String, description: String? = null, status: TaskStatus = TaskStatus.TODO,
                     tags: Set<String> = emptySet(), projectId: String? = null) =
        Task(id = id, title = title, description = description, status = status, tags = tags,
            projectId = projectId, createdAt = t0, updatedAt = t0)

    private fun note(path: String, title: String, body: String, frontmatter: Map<String, String> = emptyMap()) =
        Note(path = path, title = title, frontmatter = frontmatter, rawMarkdown = body, updatedAt = t0)

    private fun hits(query: String, tasks: List<Task> = emptyList(), notes: List<Note> = emptyList(),
                     projects: List<Project> = emptyList(), vaults: List<VaultSearchSource> = emptyList()) =
        searchPanelHits(query, tasks, notes, projects, vaults)

    @Test
    fun ranksByFieldAndPlaceDoneLastAndTiesByRecency() {
        val tasks = listOf(
            task("done", "Plan", status = TaskStatus.DONE),
            task("body", "Other", description = "the plan is"),
            task("word", "Weekly plan"),
            task("start", "Plan trip"),
        )
        // The task "start" and the project "Planning" both score 90, and the task is listed first.
        val found = hits("plan", tasks, projects = listOf(Project("p", "Planning")))
        assertEquals(
            listOf(SearchTarget.TaskTarget("start"), SearchTarget.ProjectTarget("p"), SearchTarget.TaskTarget("word"),
                SearchTarget.TaskTarget("body"), SearchTarget.TaskTarget("done")),
            found.map { it.target },
        )
        // A title starting with the query scores 90, a later title word 70 and a description match
        // 15. The done task scores 120 yet is placed last, so done status outranks score.
        assertEquals(listOf(90, 90, 70, 15, 120), found.map { it.score })
        // A blank query gives no hits.
        assertEquals(emptyList(), hits("   ", tasks))
    }

    @Test
    fun filtersWordsTagsProjectsAndDiacritics() {
        val tasks = listOf(
            task("a", "Call", tags = setOf("work")),
            task("b", "Call", tags = setOf("Work/urgent")),
            task("c", "Call", tags = setOf("workshop")),
            task("d", "Call", projectId = "h"),
        )
        val projects = listOf(Project("h", "Home"))
        // "#Work" matches "work" and the nested "Work/urgent" regardless of case, but not
        // "workshop".
        assertEquals(setOf("a", "b"), hits("#Work", tasks).map { (it.target as SearchTarget.TaskTarget).id }.toSet())
        // "project:hom" matches the project name by prefix, and "call" must match as well; only d
        // is in Home.
        assertEquals(listOf<SearchTarget>(SearchTarget.TaskTarget("d")), hits("project:hom call", tasks, projects = projects).map { it.target })

        val notes = listOf(note("a.md", "Zelený čaj", ""), note("b.md", "Čaj", ""))
        // Diacritics and case are ignored and the words may come in any order. Both words must
        // match, so "Čaj" alone is left out.
        assertEquals(listOf("Zelený čaj"), hits("caj ZELENY", notes = notes).map { it.title })
        assertEquals(2, hits("čaj", notes = notes).size)
        // A bare "#" and the unknown "projekt:" stay plain words. The tag and project values are
        // lowercased.
        assertEquals(SearchQuery(listOf("#", "projekt:", "x"), listOf("a"), listOf("b")), parseSearchQuery("# projekt: #A project:B x"))
    }

    @Test
    fun snippetsMapsAndVaultNotes() {
        // The match lies after 100 characters of filler, so the snippet is cut and starts with an
        // ellipsis.
        val body = "word ".repeat(20) + "needle here"
        val hit = hits("needle", notes = listOf(note("n/x.md", "Needle notes", body))).single()
        assertEquals(SearchKind.NOTE, hit.kind)
        // The context is the folder part of the note's path.
        assertEquals("n", hit.context)
        // Match ranges are index ranges: 0..5 covers "Needle", case aside.
        assertEquals(listOf(0..5), hit.titleMatches)
        assertEquals('…', hit.snippet!!.first())
        // Snippet match ranges index into the snippet itself.
        assertEquals(listOf("needle"), hit.snippetMatches.map { hit.snippet.substring(it) })

        val map = note("maps/trip.md", "Trip", "- Pack bags ^n1\n  - Tickets", mapOf("type" to "mindmap"))
        // A note whose frontmatter type is mindmap is reported as MAP, and the text of its nested
        // items is searched.
        assertEquals(SearchKind.MAP, hits("tickets", notes = listOf(map)).single().kind)
        // The "^n1" block id is not searchable text.
        assertEquals(emptyList(), hits("n1", notes = listOf(map)))

        val vault = VaultSearchSource("v", "Safe", listOf(
            VaultNote("f", "Secrets", "", kind = VaultNote.KIND_FOLDER, updatedAt = t0),
            VaultNote("n", "Secret plan", "", folder = "Work", updatedAt = t0),
        ))
        // The folder entry "Secrets" yields no hit; only the note does.
        val vaultHit = hits("secret", vaults = listOf(vault)).single()
        assertEquals(SearchTarget.VaultNoteTarget("v", "n"), vaultHit.target)
        // The context joins the vault name and the note's folder.
        assertEquals("Safe / Work", vaultHit.context)
        // A project filter excludes vault notes, even when the vault's name matches it.
        assertEquals(emptyList(), hits("secret project:safe", vaults = listOf(vault)))
    }
}
