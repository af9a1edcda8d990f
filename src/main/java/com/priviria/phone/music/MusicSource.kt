/*
 * Classifies raw user input (a pasted link, a bare id or free text) against a fixed table of music
 * sites and reports what each site supports. parse first picks a source: the caller's preferred
 * one, or else the first entry whose host hint appears in the lowercased text. It then tries to
 * pull an id from a link, then checks whether the whole text is an id, and otherwise treats the
 * text as a name query. canFetch and statusLine read only each entry's two flags.
 */
package com.priviria.phone.music

import java.util.Locale

/**
 * Music sites the resolver knows, with what it can do for each:
 *
 *  - ID  : extract/validate a music id (always)
 *  - SEARCH : turn a song/歌手 name into an id ([Source.searchable])
 *  - FETCH  : turn an id into a playable direct audio URL ([Source.supported])
 */
object MusicSource {

    /** [searchable] = can turn a song/歌手 name into an id.
     *  [supported] = can hand back a DIRECT playable audio URL via the resolver. */
    data class Source(
        val label: String,
        val hostHints: List<String>,
        val idFromUrl: Regex?,
        val idPattern: Regex?,
        val supported: Boolean,
        val searchable: Boolean = false,
    )

    /**
     * Order matters here: detect returns the first entry whose hint matches, and name queries with
     * no detected source fall back to the first entry.
     */
    private val SOURCES = listOf(
        Source("网易",
            listOf("music.163.com", "163cn.tv", "netease"),
            Regex("[?&#](?:id|songId)=(\\d{3,20})"),
            Regex("^\\d{3,20}$"), supported = true, searchable = true),
        Source("ＱＱ",
            listOf("y.qq.com", "qq.com"),
            Regex("/song/([0-9A-Za-z]{8,24})\\.html|[?&]id=([0-9A-Za-z]{6,24})"),
            Regex("^[0-9A-Za-z]{6,24}$"), supported = false, searchable = true),
        Source("酷狗",
            listOf("kugou.com", "kgmusic"),
            Regex("hash=([0-9a-fA-F]{16,64})"),
            Regex("^[0-9a-fA-F]{16,64}$"), supported = true, searchable = true),
        Source("酷我",
            listOf("kuwo.cn"),
            Regex("/yinyue/(\\d{3,20})"),
            Regex("^\\d{3,20}$"), supported = false, searchable = true),
        Source("咪咕",
            listOf("migu.cn", "miguvideo"),
            Regex("/song/([0-9A-Za-z]{3,32})"),
            Regex("^[0-9A-Za-z]{3,32}$"), supported = false),
        Source("一听",
            listOf("1ting.com"),
            Regex("player_(\\d{3,20})"),
            Regex("^\\d{3,20}$"), supported = true, searchable = true),
    )

    val sources: List<Source> get() = SOURCES

    fun detect(text: String): Source? {
        val t = text.lowercase(Locale.US)
        // Hints are plain substring checks, so any text containing "netease", even outside a link,
        // selects the first entry.
        return SOURCES.firstOrNull { s -> s.hostHints.any { t.contains(it) } }
    }

    data class Resolved(val source: Source, val kind: Kind, val id: String?, val query: String)

    enum class Kind { NAME, ID, URL }

    fun parse(raw: String, preferred: Source? = null): Resolved? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val source = preferred ?: detect(text)
        // A link without a scheme still counts once a source is detected, e.g.
        // "music.163.com/song?id=12345"; if no id is extracted, control falls through to the id
        // and name checks.
        if (text.contains("://") || (source != null && text.contains("/"))) {
            if (source != null) {
                val id = extractId(source, text)
                if (id != null) return Resolved(source, Kind.URL, id, text)
            }
        }
        // Bare ids need a known source: "123456" with no preferred source matches no hint, so it
        // becomes a NAME query.
        if (source?.idPattern != null && source.idPattern.matches(text))
            return Resolved(source, Kind.ID, text, text)
        // Free-text query (e.g. "陈奕迅 光辉岁月"); falls back to the first source when none is known.
        return Resolved(source ?: SOURCES.first(), Kind.NAME, null, text)
    }

    private fun extractId(source: Source, url: String): String? {
        val regex = source.idFromUrl ?: return null
        val m = regex.find(url) ?: return null
        // Unmatched groups appear as empty strings, so the first non-empty one wins; for
        // "?id=abc123" the second entry yields group 2, "abc123".
        for (i in 1 until m.groupValues.size) if (m.groupValues[i].isNotEmpty()) return m.groupValues[i]
        return null
    }

    /** True when the resolver can hand back a direct audio URL for this source. */
    fun canFetch(source: Source): Boolean = source.supported

    /**
     * Branches are tested in order, and the else case covers entries with neither flag, which is
     * only the fifth entry.
     */
    fun statusLine(source: Source): String {
        return when {
            source.supported && source.searchable ->
                "${source.label}：ID ✅ · 搜索 ✅ · 取直链 ✅"
            source.supported ->
                "${source.label}：ID ✅ · 取直链 ✅（该站未接搜索）"
            source.searchable ->
                "${source.label}：ID ✅ · 搜索 ✅ · 取直链 ❌ 待接签名"
            else ->
                "${source.label}：仅能识别 ID，取音频还没支持"
        }
    }
}
