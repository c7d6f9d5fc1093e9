package cz.brirevex.whittle.core.model

/** Latin transliteration table used when slugifying titles. */
private val transliterations = mapOf(
    'á' to "a", 'ä' to "a", 'à' to "a", 'â' to "a", 'ã' to "a", 'å' to "a",
    'č' to "c", 'ç' to "c", 'ć' to "c",
    'ď' to "d",
    'é' to "e", 'ě' to "e", 'è' to "e", 'ê' to "e", 'ë' to "e",
    'í' to "i", 'ì' to "i", 'î' to "i", 'ï' to "i",
    'ň' to "n", 'ñ' to "n",
    'ó' to "o", 'ö' to "o", 'ò' to "o", 'ô' to "o", 'õ' to "o",
    'ř' to "r",
    'š' to "s", 'ś' to "s",
    'ť' to "t",
    'ú' to "u", 'ů' to "u", 'ü' to "u", 'ù' to "u", 'û' to "u",
    'ý' to "y", 'ÿ' to "y",
    'ž' to "z", 'ź' to "z", 'ż' to "z",
    'ß' to "ss",
)

/**
 * The base slug of a title: lowercase, transliterate Latin diacritics, then collapse every run of
 * non-`[a-z0-9]` to a single `-`, trimmed at the ends. Never empty — falls back to `note` for a
 * title with no Latin alphanumerics.
 */
fun slugify(title: String): String {
    val transliterated = buildString {
        for (c in title.lowercase()) {
            // Lowercasing first lets uppercase diacritics match the lowercase table. Unmapped
            // characters, such as non-Latin letters, pass through here and are then stripped by
            // the regex.
            append(transliterations[c] ?: c)
        }
    }
    // For example, "Čaj & Káva!" becomes "caj-kava-" and then "caj-kava".
    val slug = transliterated.replace(Regex("[^a-z0-9]+"), "-").trim('-')
    return slug.ifEmpty { "note" }
}
