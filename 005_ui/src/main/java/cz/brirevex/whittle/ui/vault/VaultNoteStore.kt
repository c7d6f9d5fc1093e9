package cz.brirevex.whittle.ui.vault

/** The vault file's folder components, no leading slash (`""` at the root). */
internal fun folderOf(path: String): String = path.substringBeforeLast('/', "")

/** The title shown in listings -- the file name without its `.md`. */
internal fun titleOf(path: String): String = path.substringAfterLast('/').removeSuffix(".md")
