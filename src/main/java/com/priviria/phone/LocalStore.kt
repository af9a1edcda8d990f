/*
 * Stores two separate sets of categories and items, one for "image" and one for "note", as JSON
 * array strings in one private SharedPreferences file. Every operation reads a whole array, edits
 * its JSONObjects in place and writes the whole array back, so each call is a full
 * read-modify-write. The category name is an input to an item's hash. Any change to an item's
 * name, content or category, or to its category's name, therefore recomputes hashOf and appends
 * the old hash to prevHashes. getCategories creates a fixed "__default__" category when none are
 * stored, and catNameOf depends on it.
 */
package com.priviria.phone

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机端本地持久化（JSON 存 SharedPreferences）。
 * 图片(image) / 笔记(note) 各自有独立分类与条目，互不串。
 */
class LocalStore(private val ctx: Context) {

    /**
     * This one preferences file holds all four keys produced by keyCat and keyItem.
     */
    private val sp = ctx.getSharedPreferences("priviria", Context.MODE_PRIVATE)
    /**
     * order is the sort key used by getCategories; fixed categories are skipped by both delete
     * methods, so they cannot be removed.
     */
    data class Category(val id: String, val name: String, val order: Int, val fixed: Boolean)
    /**
     * @param prevHashes 该条目改动前用过的旧哈希（改名、改分类、改内容时追加，去重）。
     */
    data class Item(val id: String, val categoryId: String, val name: String,
                    val kind: String, val content: String, val createdAt: Long,
                    val hash: String,
                    val prevHashes: List<String> = emptyList()) {
        // Image items always give a fixed placeholder whatever their content holds; every other
        // kind returns content unchanged.
        fun preview(): String = if (kind == "image") "[图片]" else content
    }

    companion object {
        /**
         * 条目的判重哈希：把 类型+标题+分类+原文 拼起来整体算 32 位 FNV-1a，
         * 输出 8 位十六进制（不足补 0）。四样中任一不同，哈希就不同。
         */
        fun hashOf(kind: String, name: String, category: String, content: String): String {
            val s = "$kind\u0001$name\u0001$category\u0001$content"
            val b = s.toByteArray(Charsets.UTF_8)
            // The value is kept in a Long and masked to 32 bits after each multiply, which
            // reproduces unsigned 32-bit wraparound.
            var h = 0x811c9dc5L
            for (byte in b) {
                // The "and 0xff" turns a signed byte such as -61 into 195 before the xor.
                h = h xor (byte.toLong() and 0xff)
                h = (h * 0x01000193L) and 0xffffffffL
            }
            // The value is at most 0xffffffff, so it is never longer than 8 hex digits; padding
            // makes it exactly 8, for example 0xabc becomes "00000abc".
            return h.toString(16).padStart(8, '0')
        }
    }

    /**
     * Any type other than "image", including an unknown one, uses the note keys.
     */
    private fun keyCat(type: String) = if (type == "image") "cat_image" else "cat_note"
    private fun keyItem(type: String) = if (type == "image") "item_image" else "item_note"

    /**
     * The id is the current millis in base 36 followed by a random 0..9999 in base 36. Two ids
     * made in the same millisecond differ only through the random part.
     */
    private fun uid() = "id_" + System.currentTimeMillis().toString(36) + (Math.random() * 10000).toInt().toString(36)

    private fun readArray(key: String): JSONArray {
        // A missing key gives an empty array. Malformed stored text makes the JSONArray
        // constructor throw JSONException.
        val s = sp.getString(key, null) ?: return JSONArray()
        return JSONArray(s)
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the next
     * readArray already sees the change.
     */
    private fun writeArray(key: String, arr: JSONArray) { sp.edit().putString(key, arr.toString()).apply() }

    // ---- 分类 ----
    fun getCategories(type: String): List<Category> {
        // 分类为空时种上固定的"未分类"兜底分类
        var arr = readArray(keyCat(type))
        // This read has a side effect: whenever the stored list is empty, it writes the default
        // category. catNameOf can write for the same reason.
        if (arr.length() == 0) {
            arr = JSONArray(); val d = JSONObject()
            d.put("id", "__default__"); d.put("name", "未分类"); d.put("order", 0); d.put("fixed", true)
            arr.put(d); writeArray(keyCat(type), arr)
        }
        val list = mutableListOf<Category>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing order falls back to the array index, and a missing fixed flag falls back
            // to false.
            list += Category(o.getString("id"), o.getString("name"), o.optInt("order", i), o.optBoolean("fixed", false))
        }
        // sortedBy is stable, so categories with equal order keep their stored array order.
        return list.sortedBy { it.order }
    }

    /**
     * 合并分类列表 (名字,顺序)：名字已存在就只更新顺序，不存在就新建；
     * 之后按顺序重排并重新编号。不删任何分类。
     */
    fun mergeCategories(type: String, incoming: List<Pair<String, Int>>) {
        // An empty input leaves the store untouched, including the existing order numbers.
        if (incoming.isEmpty()) return
        val arr = readArray(keyCat(type))
        // The map is keyed by id, not by name, and keeps the stored order. Lookup by name is a
        // linear scan, and when stored names repeat, the first match wins.
        val byName = LinkedHashMap<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            byName[o.getString("id")] = o
        }
        fun findByName(name: String): JSONObject? =
            byName.values.firstOrNull { it.getString("name") == name }
        // If a name appears twice in incoming, the first creates the category and the second finds
        // it through byName and only updates its order.
        for ((name, order) in incoming) {
            val exist = findByName(name)
            if (exist != null) {
                exist.put("order", order)
            } else {
                val o = JSONObject().apply {
                    put("id", uid()); put("name", name); put("order", order); put("fixed", false)
                }
                // Only byName feeds the final write; the arr.put does not affect what is saved.
                arr.put(o); byName[o.getString("id")] = o
            }
        }
        // 按 order 稳定排序，再重新编号为 0..n-1
        val ordered = byName.values.sortedBy { it.optInt("order", 0) }.mapIndexed { i, o ->
            o.put("order", i); o
        }
        writeArray(keyCat(type), JSONArray(ordered))
    }

    /**
     * The new order is the current count, which places it last when stored orders run 0..n-1.
     */
    fun addCategory(type: String, name: String): Category {
        val arr = readArray(keyCat(type))
        val c = Category(uid(), name, arr.length(), false)
        val o = JSONObject(); o.put("id", c.id); o.put("name", c.name); o.put("order", c.order); o.put("fixed", false)
        arr.put(o); writeArray(keyCat(type), arr); return c
    }

    fun deleteCategory(type: String, id: String) {
        // 删分类 → 把该分类下的条目挪到"未分类"兜底（保留不丢），再删掉分类本身
        val arr = readArray(keyCat(type))
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A fixed category survives here, but the item loop below still moves its items.
            if (o.getString("id") == id && !o.optBoolean("fixed", false)) continue
            keep.put(o)
        }
        val items = readArray(keyItem(type))
        // 所属分类参与哈希 → 挪到"未分类"后重算，旧哈希收进 prevHashes
        val defaultName = catNameOf(type, "__default__")
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            if (o.getString("categoryId") == id) {
                // A missing hash reads as "", which pushPrevHash ignores.
                val oldHash = o.optString("hash", "")
                o.put("categoryId", "__default__")
                o.put("hash", hashOf(type, o.getString("name"), defaultName, o.optString("content", "")))
                // An item already in the default category keeps its hash, which is then no previous one.
                if (o.getString("hash") != oldHash) pushPrevHash(o, oldHash)
            }
        }
        // Items are written before categories; the remaining categories keep their old order
        // numbers, gaps included.
        writeArray(keyItem(type), items)
        writeArray(keyCat(type), keep)
    }

    /**
     * 删分类并一起删掉其下条目，返回被删条目的标识 (hash,name)。
     * 固定分类本身不删，但其下条目照删。
     */
    fun deleteCategoryWithItems(type: String, id: String): List<Pair<String, String>> {
        val items = readArray(keyItem(type))
        val keep = JSONArray()
        val deleted = mutableListOf<Pair<String, String>>()
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            // Items are dropped even when the category is fixed and therefore kept.
            if (o.getString("categoryId") == id) {
                // Deleted items are reported by hash and name, not by id; missing fields become
                // "".
                deleted.add(o.optString("hash", "") to o.optString("name", ""))
            } else keep.put(o)
        }
        writeArray(keyItem(type), keep)
        val cats = readArray(keyCat(type))
        val keepCats = JSONArray()
        for (i in 0 until cats.length()) {
            val o = cats.getJSONObject(i)
            if (o.getString("id") == id && !o.optBoolean("fixed", false)) continue
            keepCats.put(o)
        }
        writeArray(keyCat(type), keepCats)
        return deleted
    }

    /**
     * 按传入的顺序调整分类顺序。
     * @param orderedIds 从上到下的分类 id 列表
     */
    fun reorderCategories(type: String, orderedIds: List<String>) {
        // An empty list returns early, so nothing is renumbered.
        if (orderedIds.isEmpty()) return
        val arr = readArray(keyCat(type))
        // 按 id 建索引，方便 O(1) 取分类对象
        val byId = HashMap<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            byId[o.getString("id")] = o
        }
        // 按 orderedIds 顺序重新赋 order，同时构建新数组
        val newArr = JSONArray()
        orderedIds.forEachIndexed { idx, id ->
            val o = byId[id] ?: return@forEachIndexed
            o.put("order", idx)
            newArr.put(o)
        }
        // 把没在 orderedIds 里的分类按原 order 排好放到末尾
        byId.values.filter { it.getString("id") !in orderedIds }
            .sortedBy { it.optInt("order", 0) }
            .forEach { newArr.put(it) }
        // 按数组位置重新编号 0..n-1：末尾的分类得到排在给定分类之后的 order（getCategories 按 order 排）
        for (i in 0 until newArr.length()) newArr.getJSONObject(i).put("order", i)
        writeArray(keyCat(type), newArr)
    }

    fun renameCategory(type: String, id: String, newName: String) {
        val arr = readArray(keyCat(type))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every category with this id is renamed; the items below are rehashed whether or not
            // a category matched.
            if (o.getString("id") == id) o.put("name", newName)
        }
        writeArray(keyCat(type), arr)
        // 改分类名会改"所属分类"参与哈希的字段 → 该分类下条目的哈希集体变
        val items = readArray(keyItem(type))
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            if (o.getString("categoryId") == id) {
                val oldHash = o.optString("hash", "")
                o.put("hash", hashOf(type, o.getString("name"), newName, o.optString("content", "")))
                pushPrevHash(o, oldHash)
            }
        }
        writeArray(keyItem(type), items)
    }

    // ---- 条目 ----
    fun getItems(type: String, categoryId: String? = null): List<Item> {
        val arr = readArray(keyItem(type))
        val list = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A null categoryId returns the items of all categories.
            if (categoryId != null && o.getString("categoryId") != categoryId) continue
            // kind comes from the type argument; it is not stored per item.
            list += Item(o.getString("id"), o.getString("categoryId"), o.getString("name"),
                type, o.optString("content", ""), o.optLong("createdAt", 0),
                o.optString("hash", ""), readPrevHashes(o))
        }
        // Newest first. Items with the same createdAt keep their stored order.
        return list.sortedByDescending { it.createdAt }
    }

    private fun readPrevHashes(o: JSONObject): List<String> {
        val a = o.optJSONArray("prevHashes") ?: return emptyList()
        val out = mutableListOf<String>()
        // Empty entries are dropped from the result.
        for (i in 0 until a.length()) { val h = a.optString(i, ""); if (h.isNotEmpty()) out += h }
        return out
    }

    /** 把一个旧哈希追加进 prevHashes，去重。 */
    private fun pushPrevHash(o: JSONObject, h: String) {
        if (h.isEmpty()) return
        // A fresh array is attached to the object only when a new hash is actually added.
        val a = o.optJSONArray("prevHashes") ?: JSONArray()
        for (i in 0 until a.length()) if (a.optString(i, "") == h) return
        a.put(h); o.put("prevHashes", a)
    }

    /** 清掉指定条目的 prevHashes（没有就不写回）。 */
    fun clearPrevHashes(type: String, id: String) {
        val arr = readArray(keyItem(type))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Storage is written only when something is removed, and the method stops at the first
            // item with this id.
            if (o.getString("id") == id && o.has("prevHashes")) {
                o.remove("prevHashes")
                writeArray(keyItem(type), arr)
                return
            }
        }
    }

    /**
     * 更新笔记的标题和正文，按新内容重算哈希，旧哈希收进 prevHashes。
     */
    fun updateItemNote(id: String, name: String, content: String) {
        // Only note items are searched; the category name is looked up from the item's stored
        // categoryId.
        val arr = readArray(keyItem("note"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("id") == id) {
                val oldHash = o.optString("hash", "")
                o.put("name", name)
                o.put("content", content)
                o.put("hash", hashOf("note", name, catNameOf("note", o.getString("categoryId")), content))
                pushPrevHash(o, oldHash)
            }
        }
        writeArray(keyItem("note"), arr)
    }

    fun renameItem(type: String, id: String, newName: String) {
        // The hash uses the new name together with the item's current category name and content.
        val arr = readArray(keyItem(type))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("id") == id) {
                val oldHash = o.optString("hash", "")
                o.put("name", newName)
                o.put("hash", hashOf(type, newName, catNameOf(type, o.getString("categoryId")), o.optString("content", "")))
                pushPrevHash(o, oldHash)
            }
        }
        writeArray(keyItem(type), arr)
    }

    fun deleteItem(type: String, id: String) {
        // The array is written back even when no item matches.
        val arr = readArray(keyItem(type)); val keep = JSONArray()
        for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); if (o.getString("id") != id) keep.put(o) }
        writeArray(keyItem(type), keep)
    }

    /** 按哈希删除所有哈希相同的条目；哈希为空时不动。 */
    fun deleteByHash(type: String, hash: String) {
        if (hash.isEmpty()) return
        val arr = readArray(keyItem(type))
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Items with no hash read as "", so they never match the non-empty hash.
            if (o.optString("hash", "") != hash) keep.put(o)
        }
        writeArray(keyItem(type), keep)
    }

    /** 按名字删除所有同名条目；名字为空时不动。 */
    fun deleteByName(type: String, name: String) {
        if (name.isEmpty()) return
        val arr = readArray(keyItem(type)); val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("name", "") != name) keep.put(o)
        }
        writeArray(keyItem(type), keep)
    }

    /**
     * toCategoryId is not checked. An id that matches no category is hashed with the fallback name
     * "未分类".
     */
    fun moveItem(type: String, id: String, toCategoryId: String) {
        val arr = readArray(keyItem(type))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("id") == id) {
                val oldHash = o.optString("hash", "")
                o.put("categoryId", toCategoryId)
                // 所属分类参与哈希 → 改了分类哈希就变
                o.put("hash", hashOf(type, o.getString("name"), catNameOf(type, toCategoryId), o.optString("content", "")))
                pushPrevHash(o, oldHash)
            }
        }
        writeArray(keyItem(type), arr)
    }

    /** 去重判定后安全添加。
     *  · hash 非空且已有条目 hash 相等 → 不添加，返回 null；
     *  · 否则有标题和正文都一样的条目 → 把它移到目标分类、哈希改为传入值，返回更新后的条目；
     *  · 都不命中 → 新建条目并返回。
     *  分类和 prevHashes 不参与判定。 */
    fun addItemIfNew(type: String, categoryId: String, name: String, content: String, hash: String): Item? {
        // Only current hashes are compared; prevHashes plays no part in the duplicate check.
        val items = getItems(type)
        if (hash.isNotEmpty() && items.any { it.hash == hash }) return null
        // items is sorted newest first, so among several name+content matches the newest one is
        // picked, from any category.
        val found = items.firstOrNull { it.name == name && it.content == content }
        if (found != null) {
            val arr = readArray(keyItem(type))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The given hash replaces the stored one even when it is empty. The old hash is
                // not pushed into prevHashes.
                if (o.getString("id") == found.id) { o.put("categoryId", categoryId); o.put("hash", hash); break }
            }
            writeArray(keyItem(type), arr)
            // The returned copy keeps the found item's id, createdAt and prevHashes.
            return found.copy(categoryId = categoryId, hash = hash)
        }
        // The new item stores the caller's hash as given; it is not recomputed.
        return addItemRaw(type, categoryId, name, content, hash)
    }

    // 手机端手动新建的条目，按 类型+标题+分类名+正文 算哈希
    fun addItem(type: String, categoryId: String, name: String, content: String): Item =
        addItemRaw(type, categoryId, name, content, run {
            // The category name is resolved from stored categories at the time of the call.
            hashOf(type, name, catNameOf(type, categoryId), content)
        })

    private fun catNameOf(type: String, catId: String): String {
        // Unknown ids, or a store with no such category, fall back to the name "未分类".
        return getCategories(type).find { it.id == catId }?.name ?: "未分类"
    }

    private fun addItemRaw(type: String, categoryId: String, name: String, content: String, hash: String): Item {
        val arr = readArray(keyItem(type))
        // New items start with no prevHashes, and createdAt is the current time.
        val it = Item(uid(), categoryId, name, type, content, System.currentTimeMillis(), hash)
        val o = JSONObject()
        o.put("id", it.id); o.put("categoryId", it.categoryId); o.put("name", it.name)
        o.put("content", it.content); o.put("createdAt", it.createdAt); o.put("hash", it.hash)
        arr.put(o); writeArray(keyItem(type), arr); return it
    }
}
