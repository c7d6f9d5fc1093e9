/*
 * Watches a vault folder tree on a background coroutine and passes each changed note path to a
 * callback. start launches a loop on the IO dispatcher, and stop cancels it. The loop first
 * registers every directory under the root with one WatchService and records the notes already
 * there. It then reads events for each directory key and reduces each batch to a set of
 * root-relative note paths. The key is reset, and only then is the callback invoked once per path.
 */
package cz.brirevex.whittle.core.storage

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reports vault notes (".md" files) touched by create, modify or delete events, and those under a
 * folder deleted, renamed or moved away, as root-relative paths with '/' separators, e.g.
 * "daily/today.md".
 */
class VaultWatcher(
    private val vaultRoot: () -> File,
    private val onPathChanged: suspend (String) -> Unit,
) {
    /**
     * Set by start and cleared by stop; it is null while no loop is held.
     */
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        job = scope.launch(Dispatchers.IO) { runLoop() }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun runLoop() {
        val root = vaultRoot().toPath()
        // A missing root ends the loop at once, before any watch service is created.
        if (!Files.exists(root)) return
        val watchService = FileSystems.getDefault().newWatchService()
        val watchedDirs = mutableMapOf<WatchKey, Path>()
        try {
            // The notes seen so far, so that a folder renamed or moved away reports the notes it held.
            val knownNotes = registerRecursivelyAndCollectExistingMarkdown(root, watchService, watchedDirs, root).toMutableSet()
            while (currentCoroutineContext().isActive) {
                // A timed poll instead of a blocking take lets the loop recheck cancellation at
                // least every 500 ms.
                val key = watchService.poll(500, TimeUnit.MILLISECONDS) ?: continue
                val dir = watchedDirs[key] ?: continue
                val changedPaths = mutableSetOf<String>()
                for (event in key.pollEvents()) {
                    val kind = event.kind()
                    // OVERFLOW means events were lost and carries no file name, so it is skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) continue
                    @Suppress("UNCHECKED_CAST")
                    val name = (event as WatchEvent<Path>).context()
                    val child = dir.resolve(name)
                    // A newly created directory is watched too, and its existing notes count as changed
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) {
                        changedPaths += registerRecursivelyAndCollectExistingMarkdown(
                            root, watchService, watchedDirs, child,
                        )
                        continue
                    }
                    // For root /v and child /v/daily/today.md this gives "daily/today.md". The
                    // trailing '/' added to the prefix below keeps a deleted folder "daily" from
                    // matching "dailyx/a.md".
                    val relative = root.relativize(child).toString().replace(File.separatorChar, '/')
                    if (child.toString().endsWith(".md", ignoreCase = true)) {
                        changedPaths += relative
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        // Only the folder's own delete arrives, so the notes under it are reported here.
                        changedPaths += knownNotes.filter { it.startsWith("$relative/") }
                    }
                }
                knownNotes += changedPaths
                // A false reset means the directory can no longer be watched, so its key is
                // forgotten. Resetting before the callbacks lets the key queue new events while
                // they suspend.
                if (!key.reset()) watchedDirs.remove(key)
                for (path in changedPaths) {
                    onPathChanged(path)
                }
            }
        } finally {
            // Runs on cancellation or error too, releasing every key registered with this service.
            watchService.close()
        }
    }

    private fun register(
        watchService: WatchService,
        watchedDirs: MutableMap<WatchKey, Path>,
        dir: Path,
    ) {
        val key = dir.register(
            watchService,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_DELETE,
        )
        watchedDirs[key] = dir
    }

    private fun registerRecursivelyAndCollectExistingMarkdown(
        root: Path,
        watchService: WatchService,
        watchedDirs: MutableMap<WatchKey, Path>,
        dir: Path,
    ): List<String> {
        val found = mutableListOf<String>()
        // Files.walk yields dir itself first, so the starting folder is registered along with
        // every subfolder; use closes the stream.
        Files.walk(dir).use { stream ->
            stream.forEach { path ->
                if (Files.isDirectory(path)) {
                    register(watchService, watchedDirs, path)
                    return@forEach
                }
                if (path.toString().endsWith(".md", ignoreCase = true)) {
                    found += root.relativize(path).toString().replace(File.separatorChar, '/')
                }
            }
        }
        return found
    }
}
