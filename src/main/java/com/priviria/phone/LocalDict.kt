package com.priviria.phone

import android.content.Context

/** 本地词库（res/raw/local_dict.txt，每行「english<TAB>中文」），中英双向、英文不分大小写。 */
object LocalDict {

    private val enToZh = HashMap<String, String>()
    private val zhToEn = HashMap<String, String>()
    @Volatile private var loaded = false

    /** 只读一次；读取失败时词库为空。 */
    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        runCatching {
            ctx.resources.openRawResource(R.raw.local_dict).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    val parts = line.split('\t')
                    if (parts.size < 2) return@forEach
                    val en = parts[0].trim()
                    val zh = parts[1].trim()
                    if (en.isEmpty() || zh.isEmpty()) return@forEach
                    enToZh[en.lowercase()] = zh
                    zhToEn.putIfAbsent(zh, en)
                }
            }
        }
        loaded = true
    }

    fun size(): Int = enToZh.size

    /** 英文查中文，否则中文查英文；未命中返回 null。 */
    fun lookup(word: String): String? {
        val w = word.trim()
        if (w.isEmpty()) return null
        return enToZh[w.lowercase()] ?: zhToEn[w]
    }
}
