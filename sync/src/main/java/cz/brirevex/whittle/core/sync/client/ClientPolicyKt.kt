@file:JvmName("ClientPolicyKt")

package cz.brirevex.whittle.core.sync.client

/** Header carrying the client identity. */
const val CLIENT_HEADER: String = "X-Whittle-Client"

/** Header carrying the channel's minimum version. */
const val MIN_VERSION_HEADER: String = "X-Whittle-Min-Version"

/** Header carrying the channel's update url. */
const val UPDATE_URL_HEADER: String = "X-Whittle-Update-Url"

/** Header distinguishing a retired channel from a version floor. */
const val CHANNEL_ENDED_HEADER: String = "X-Whittle-Channel-Ended"

/**
 * Compares dotted versions numerically part-by-part: `compareVersions("1.4.10",
 * "1.4.9") > 0` (lexicographic compare gets this wrong). Missing parts count as
 * 0 (`"1.6" == "1.6.0"`); non-numeric parts count as 0.
 */
fun compareVersions(a: String, b: String): Int {
    // Only leading digits count: "2-beta" gives 2, "rc1" gives 0, an empty string gives 0, and a
    // digit run too large for Int also gives 0.
    fun parts(v: String) = v.trim().split('.').map { p ->
        p.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0
    }
    val pa = parts(a)
    val pb = parts(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // The first differing part decides; later parts are never looked at.
        if (x != y) return x.compareTo(y)
    }
    return 0
}
