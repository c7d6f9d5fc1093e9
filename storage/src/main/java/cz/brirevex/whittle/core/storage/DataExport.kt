package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.time.Instant

/**
 * Data export: takes the full dump and turns it into a zip.
 *
 * - `notes/…` — all notes (incl. mind maps) in their folders, in the
 *   Markdown format of `NoteMarkdownCodec`.
 * - `tasks.json` — tasks complete, pretty-printed.
 * - `projects.json` — projects.
 * - `tasks.csv` — tasks for a spreadsheet.
 * - `README.txt` — what's in it and where.
 */
public object DataExport {

    /**
     * encodeDefaults writes fields even when they hold their default value, so tasks.json carries
     * every field of each task.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Builds the zip and writes it to [out]. [tasks]/[projects]/[notes]/[folders]
     * = the full current dataset.
     */
    public fun write(
        out: OutputStream,
        tasks: List<Task>,
        projects: List<Project>,
        notes: List<Note>,
        folders: List<Folder>,
        exportedAt: Instant,
    ) {
        // use closes the zip stream when done, which also closes out; the caller cannot write to
        // out afterwards.
        ZipOutputStream(out).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            put("README.txt", readme(exportedAt, tasks.size, projects.size, notes.size))
            put("tasks.json", json.encodeToString(ListSerializer(Task.serializer()), tasks))
            put("projects.json", json.encodeToString(ListSerializer(Project.serializer()), projects))
            put("tasks.csv", tasksCsv(tasks, projects))

            // Notes go into notes/<sanitised path> via the shared codec. Different
            // paths can sanitise to the same entry name; only the first is written,
            // since a duplicate zip entry would make ZipOutputStream throw.
            val written = linkedSetOf<String>()
            // Sorting by path makes the choice among colliding sanitised names repeatable: the
            // note whose path sorts first wins.
            notes.sortedBy { it.path }.forEach { note ->
                val name = "notes/" + safePath(note.path)
                // add returns false for a name already written, so a colliding note is skipped
                // rather than put twice.
                if (written.add(name)) put(name, NoteMarkdownCodec.serialize(note))
            }

            // Empty folders just as directory entries (otherwise they'd be lost
            // if they have no notes in them).
            folders.forEach { folder ->
                val name = "notes/" + safePath(folder.path).trimEnd('/') + "/"
                // A folder gets its own entry only if no written entry already lies under it, and
                // only once when two folders sanitise alike.
                if (written.none { it.startsWith(name) } && written.add(name)) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.closeEntry()
                }
            }
        }
    }

    /**
     * Instant.toString is ISO-8601 in UTC, so the first 10 characters are the yyyy-MM-dd date.
     */
    public fun fileName(exportedAt: Instant): String =
        "whittle-export-${exportedAt.toString().take(10)}.zip"

    // Field in quotes if it contains a comma/quote/newline, quotes doubled.
    // UTF-8 with a BOM, CRLF line endings.
    internal fun tasksCsv(tasks: List<Task>, projects: List<Project>): String {
        val projectNames = projects.associate { it.id to it.name }
        // A parent id absent from tasks leaves parent_task empty; with duplicate ids the last
        // task's title is used.
        val titles = tasks.associate { it.id to it.title }
        val rows = buildList {
            add(listOf(
                "title", "status", "due_date", "project", "parent_task",
                "tags", "priority", "description", "created_at", "completed_at", "id",
            ))
            tasks.forEach { t ->
                add(listOf(
                    t.title,
                    t.status.name,
                    t.dueDate?.toString().orEmpty(),
                    t.projectId?.let { projectNames[it] }.orEmpty(),
                    t.parentTaskId?.let { titles[it] }.orEmpty(),
                    t.tags.joinToString(", "),
                    t.priority?.name.orEmpty(),
                    t.description.orEmpty(),
                    t.createdAt.toString(),
                    t.completedAt?.toString().orEmpty(),
                    t.id,
                ))
            }
        }
        // The leading BOM marks the text as UTF-8; every row, the last included, ends in CRLF.
        return "\uFEFF" + rows.joinToString("\r\n") { row ->
            row.joinToString(",") { csvField(it) }
        } + "\r\n"
    }

    /**
     * For example, say "hi", ok becomes "say ""hi"", ok" with the surrounding quotes added.
     */
    private fun csvField(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }

    /**
     * Entry path (or its segment, e.g. a title) safe to use inside a zip:
     * backslashes become slashes, empty, `.` and `..` segments are dropped.
     */
    private fun safePath(path: String): String =
        path.replace('\\', '/').split('/')
            .filter { it.isNotEmpty() && it != "." && it != ".." }
            .joinToString("/")

    private fun readme(exportedAt: Instant, tasks: Int, projects: Int, notes: Int): String = """
        Whittle export ($exportedAt)

        notes/        notes and mind maps as Markdown files ($notes), in their folders
        tasks.json    all tasks ($tasks), complete
        projects.json all projects ($projects)
        tasks.csv     tasks for a spreadsheet (UTF-8)

        A mind map is a note with "type: mindmap" in its frontmatter; its branches are a bullet list.
        Links: [[Note title]] links a note, [[task:ID|Title]] links a task (ID from tasks.json).
    """.trimIndent() + "\n"
}
