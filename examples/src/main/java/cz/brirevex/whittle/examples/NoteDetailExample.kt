/*
 * Runs NoteDetailScreen in a desktop window over real repositories: main picks the notes folder,
 * seeds it when empty, reconciles the cache with the folder, then opens the first note by sorted
 * path. NoteHost keeps a back stack of note paths and looks up the shown note by the stack's last
 * path in the observed note list, so saves, renames, moves and deletes show up through the
 * repository flow rather than through local state. All writes run on the composition's coroutine
 * scope.
 */
package cz.brirevex.whittle.examples

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.ThemeMode
import cz.brirevex.whittle.core.storage.DatabaseDriverFactory
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.VaultReconciler
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.ui.mobile.NoteDetailScreen
import cz.brirevex.whittle.ui.movedNote
import cz.brirevex.whittle.ui.renamedNote
import cz.brirevex.whittle.ui.theme.WhittleTheme
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Shows the ui module's phone-layout [NoteDetailScreen] in a desktop window, doing only the host's part:
 * the repositories, the note to show, a back stack of opened notes, and the callbacks.
 *
 * Notes folder: the first argument, else `-Dwhittle.notes=…`, else `~/.whittle/examples/notes`. The
 * note cache is `~/.whittle/examples/whittle.db`, apart from the program's own `~/.whittle/whittle.db`,
 * so the program's notes are never reconciled against this folder. An empty folder gets one sample note.
 */
fun main(args: Array<String>) {
    // absoluteFile resolves a relative argument against the working directory at start, so the
    // printed path is the one used.
    val folder = File(args.firstOrNull() ?: System.getProperty("whittle.notes")
        ?: File(System.getProperty("user.home"), ".whittle/examples/notes").path).absoluteFile
    folder.mkdirs()
    val database = createWhittleDatabase(DatabaseDriverFactory(".whittle/examples").createDriver())
    val files = VaultFileStore { folder }
    val notes = NoteRepository(database, files)
    val projects = ProjectRepository(database)
    // Seeding and reconciliation finish before the window opens, so start names a note already in
    // the cache.
    val start = runBlocking {
        // Only an empty folder is seeded; the project is stored first so the note's projectId
        // names an existing project.
        if (files.listAllMarkdownFiles().isEmpty()) {
            val project = Project(id = "example-project", name = "Example project")
            projects.upsert(project)
            notes.upsert(Note(path = "Welcome.md", title = "Welcome", rawMarkdown = SAMPLE, tags = setOf("example"),
                projectId = project.id, updatedAt = Clock.System.now()))
        }
        // Brings the cache in line with the folder (files added, changed or removed while closed).
        VaultReconciler(files, notes).reconcileFull()
        // first() throws when there are no notes, which seeding an empty folder prevents.
        notes.allPaths().sorted().first()
    }
    println("Notes folder: $folder, showing $start")
    application {
        Window(::exitApplication, rememberWindowState(width = 420.dp, height = 760.dp), title = "NoteDetailScreen example") {
            WhittleTheme(ThemeMode.SYSTEM) { NoteHost(notes, projects, start, onExit = ::exitApplication) }
        }
    }
}

/** Esc (or the back arrow) leaves edit mode, then goes back to the previous note, then closes. */
@Composable
private fun NoteHost(notes: NoteRepository, projects: ProjectRepository, start: String, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one flow across recompositions; collection starts from an empty list, so the
    // first frames see no notes.
    val all by remember { notes.observeAll() }.collectAsState(emptyList())
    val projectList by remember { projects.observeAll() }.collectAsState(emptyList())
    val history = remember { mutableStateListOf(start) }
    // Until the note appears in the observed list, or once its path is gone, nothing is drawn.
    val note = all.firstOrNull { it.path == history.last() } ?: return
    // Recomputed when the title or the list changes; backlink paths with no loaded note are
    // dropped.
    val backlinks by produceState(emptyList(), note.title, all) {
        value = notes.findBacklinks(note.title).mapNotNull { path -> all.firstOrNull { it.path == path } }
    }

    // Every save stamps the current time, whatever updatedAt the screen passed in.
    fun save(changed: Note) = scope.launch { notes.upsert(changed.copy(updatedAt = Clock.System.now())) }
    // With a single entry left, back exits instead of popping, since nothing would remain to show;
    // .let {} makes both branches Unit.
    fun back() = if (history.size > 1) history.removeAt(history.lastIndex).let {} else onExit()
    // Rename and move write the note under its new, deduplicated path (null: nothing to do), then remove the old file.
    fun relocate(moved: Note?) {
        moved ?: return
        // The new note is written first, the history repointed, and only then the old path
        // deleted.
        scope.launch {
            notes.upsert(moved)
            // note is the one captured when relocate was called; every stack entry for its old
            // path now names the new one.
            history.replaceAll { if (it == note.path) moved.path else it }
            notes.delete(note.path)
        }
    }
    // Every path already taken, so renamedNote and movedNote can pick one that is free.
    val paths = all.mapTo(HashSet()) { it.path }

    // On delete the history is pruned at once while the removal runs in the background, closing
    // the window if no entry is left; folderOptions lists each note's folder and the empty entry
    // once each, sorted; onOpenNote ignores paths not in the list.
    NoteDetailScreen(
        note = note,
        onBack = ::back,
        onSave = { text -> save(note.copy(rawMarkdown = text)) },
        onDelete = {
            scope.launch { notes.delete(note.path) }
            history.removeAll { it == note.path }
            if (history.isEmpty()) onExit()
        },
        projects = projectList,
        folderOptions = (all.map { it.path.substringBeforeLast('/', "") } + "").distinct().sorted(),
        backlinks = backlinks,
        onRename = { title -> relocate(renamedNote(note, title, paths, Clock.System.now())) },
        onMove = { folder -> relocate(movedNote(note, folder, paths, Clock.System.now())) },
        onSetProject = { id -> save(note.copy(projectId = id)) },
        onSetTags = { tags -> save(note.copy(tags = tags)) },
        onOpenNote = { path -> if (all.any { it.path == path }) history.add(path) },
    )
}

/**
 * trimMargin strips everything up to and including each |, so the source indentation does not
 * reach the file.
 */
private val SAMPLE = """
    |# Welcome
    |
    |This note is shown by **NoteDetailScreen** from the ui module. Press the pencil to edit the Markdown,
    |then the check mark to save it to `Welcome.md`. Esc leaves edit mode, then closes the window.
    |
    |- [ ] tick this box, then save
    |- [x] add or remove a tag, pick a project below
    |
    |It links to itself, [[Welcome]], so it is listed under its own backlinks.
    |""".trimMargin()
