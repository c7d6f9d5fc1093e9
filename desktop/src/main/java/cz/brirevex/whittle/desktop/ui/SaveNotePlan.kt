package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.ui.NewNotePlan

/**
 * Persists the note carried by a [NewNotePlan].
 */
internal suspend fun saveNotePlan(noteRepository: NoteRepository, plan: NewNotePlan) = noteRepository.upsert(plan.note)
