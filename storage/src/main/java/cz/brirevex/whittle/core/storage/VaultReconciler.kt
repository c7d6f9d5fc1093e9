package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Note
import kotlin.time.Instant
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles cached notes with the on-disk vault — handles files added, changed, or removed.
 */
class VaultReconciler(
    private val vaultFileStore: VaultFileStore,
    private val noteRepository: NoteRepository,
) {
    /**
     * Reconciles every markdown file on disk, then removes cached paths that no longer exist on disk.
     */
    suspend fun reconcileFull() {
        val onDisk = vaultFileStore.listAllMarkdownFiles().toSet()
        for (path in onDisk) {
            reconcileOne(path)
        }
        val cached = noteRepository.allPaths().toSet()
        // An empty on-disk enumeration with an existing cache skips the deletion phase.
        // This does not apply when both sets are empty.
        if (onDisk.isEmpty() && cached.isNotEmpty()) {
            return
        }
        for (path in (cached - onDisk)) {
            noteRepository.applyExternalDelete(path)
        }
    }

    /** Reconciles a single file under the vault lock: inserts into the cache if missing, updates when changed, removes when deleted on disk. */
    suspend fun reconcileOne(path: String) {
        // The read, lookup and write happen under one lock, so another reconcile of this path
        // cannot act between the check and the apply.
        noteRepository.vaultLock.withLock {
            val markdown = vaultFileStore.read(path)
            val existing = noteRepository.findByPath(path)
            when {
                markdown == null && existing != null -> noteRepository.applyExternalDelete(path)
                markdown == null && existing == null -> Unit // neither index nor disk knows the path
                else -> {
                    // A missing modification time falls back to DISTANT_PAST rather than the
                    // current time.
                    val modifiedAt = vaultFileStore.lastModified(path) ?: Instant.DISTANT_PAST
                    // Both null-markdown cases are handled above, so markdown is non-null here.
                    // The file does not hold the project, so the cached assignment is kept.
                    val parsed = NoteMarkdownCodec.parse(path, markdown!!, modifiedAt)
                        .copy(projectId = existing?.projectId)
                    when {
                        existing == null -> noteRepository.applyExternalChange(parsed)
                        hasDifferentContentThan(existing, parsed) -> noteRepository.applyExternalChange(parsed)
                        else -> Unit // content unchanged, skip rewriting
                    }
                }
            }
        }
    }

    /**
     * Only these four fields count, so a file whose parsed content matches the cache is not
     * rewritten even if its timestamp moved.
     */
    private fun hasDifferentContentThan(a: Note, b: Note): Boolean =
        a.title != b.title ||
            a.rawMarkdown != b.rawMarkdown ||
            a.tags != b.tags ||
            a.frontmatter != b.frontmatter
}
