package cz.brirevex.whittle.core.storage

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.parseTaskLinks
import cz.brirevex.whittle.core.model.parseWikilinks

/**
 * Links are reparsed from the markdown. Task ids are the stored set plus any found in the text.
 */
internal fun Notes.toNote(): Note =
    Note(
        path = path,
        title = title,
        frontmatter = frontmatter,
        rawMarkdown = rawMarkdown,
        links = parseWikilinks(rawMarkdown),
        tags = tags,
        linkedTaskIds = linkedTaskIds + parseTaskLinks(rawMarkdown),
        projectId = projectId,
        updatedAt = updatedAt,
    )
