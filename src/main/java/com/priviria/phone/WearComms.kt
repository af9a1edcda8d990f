package com.priviria.phone

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.DataItem
import com.xiaomi.xms.wearable.node.DataSubscribeResult
import com.xiaomi.xms.wearable.node.Node
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机 ↔ 手表的消息通道（进程内单例）。
 * refresh 查节点 → 申请权限 → 注册消息监听 → 下发翻译/答案之书模式；
 * 手表发来的 JSON 按 "t" 分发：同步笔记/图片、翻译、答案之书、相机快门、九号控制、音乐进度与播放。
 * 所有回调可能在任意线程触发，界面侧需自行切回主线程。
 */
object WearComms {
    private const val TAG = "WearComms"
    private const val PREFS = "priviria"
    private const val PREFS_STATE = "items_state"
    private const val KEY_TRANS = "translate_mode"
    private const val KEY_ANSWER = "answerbook_mode"
    private const val KEY_ACTIVATED = "wear_activated"
    private const val KEY_SHUTTER = "camera_shutter_mode"
    private const val KEY_NINEBOT = "ninebot_control"
    /** 云端翻译：GET ?q=原文&langpair=en|zh-CN，结果在 responseData.translatedText。 */
    const val CLOUD_TRANSLATE_URL = "https://api.mymemory.translated.net/get"

    /** 可在测试中置空以跳过联网（置空后翻译只查本地词库）。 */
    @Volatile var cloudTranslateUrl: String = CLOUD_TRANSLATE_URL
    /** 答案之书云端地址（GET ?q=问题，读 answer 字段）；为空时只用内置答案。 */
    @Volatile var answerBookUrl: String = ""

    private val ANSWERS = listOf(
        "是的", "不", "再等等", "去做吧", "别犹豫", "换个角度看看", "时机未到", "相信直觉",
        "答案就在你心里", "值得一试", "不要强求", "顺其自然", "问问身边的人", "会好起来的",
    )

    lateinit var ctx: Context
    @Volatile var curNode: Node? = null
    @Volatile var onStatus: ((String) -> Unit)? = null
    @Volatile var onWatchProg: ((JSONObject) -> Unit)? = null
    @Volatile var onWatchPlay: ((JSONObject) -> Unit)? = null

    /** 最近一次回传给手表的相机预览（Base64 JPEG），供 cam_nak 重传。 */
    @Volatile private var lastPreview: String? = null
    /** 读取最新照片并压成小图；测试可替换。 */
    internal var previewProvider: () -> String? = { latestPhotoPreview() }

    private val listener = OnMessageReceivedListener { _, bytes -> onMessage(String(bytes, Charsets.UTF_8)) }

    fun init(c: Context) { ctx = c.applicationContext ?: c }

    /** DetailActivity 用函数形式设置状态回调（与属性 setter 区分 JVM 名）。 */
    @JvmName("setStatusListener")
    fun setOnStatus(fn: ((String) -> Unit)?) { onStatus = fn }

    fun isConnected(): Boolean = curNode != null
    fun nodeId(): String? = curNode?.id

    /** 未 init 时尝试取进程的 Application 作为上下文。 */
    private fun ready(): Boolean {
        if (!::ctx.isInitialized) runCatching {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            if (app is Context) init(app)
        }
        return ::ctx.isInitialized
    }

    private fun prefs(name: String = PREFS): SharedPreferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** 异常只记日志，再执行 onErr。 */
    private inline fun guard(what: String, onErr: () -> Unit = {}, block: () -> Unit) {
        try { block() } catch (t: Throwable) { Log.e(TAG, what, t); onErr() }
    }

    private fun once(cb: (Boolean) -> Unit): (Boolean) -> Unit {
        val done = AtomicBoolean(false)
        return { ok -> if (done.compareAndSet(false, true)) cb(ok) }
    }

    // ---- 连接 ----

    fun refresh() {
        if (!ready()) { onStatus?.invoke("未连接手表（通道未初始化）"); return }
        guard("refresh", { curNode = null; onStatus?.invoke("未连接手表（查询节点异常）") }) {
            Wearable.getNodeApi(ctx).getConnectedNodes()
                .addOnSuccessListener { NodeListHandler(it) }
                .addOnFailureListener { e ->
                    curNode = null
                    onStatus?.invoke("查询节点失败：${e.javaClass.simpleName}: ${e.message}")
                }
        }
    }

    /** 记录已激活的手表；null 表示无手表，同时清掉当前节点。 */
    fun setWearActivated(nodeId: String?) {
        if (nodeId == null) curNode = null
        if (ready()) prefs().edit().putString(KEY_ACTIVATED, nodeId).apply()
    }

    fun ensurePermission(node: Node) {
        guard("ensurePermission") {
            Wearable.getAuthApi(ctx).requestPermission(node.id, Permission.DEVICE_MANAGER, Permission.NOTIFY)
                .addOnSuccessListener { PermissionGrantHandler(node)(it) }
                .addOnFailureListener { e -> onStatus?.invoke("已连接手表，但权限申请失败：${e.message}") }
        }
    }

    fun setupDiagnostics(node: Node) {
        val api = Wearable.getNodeApi(ctx)
        runCatching {
            api.isWearAppInstalled(node.id)
                .addOnSuccessListener { SetupDiagnosticsInstalledCallback(it) }
                .addOnFailureListener { e -> Log.w(TAG, "isWearAppInstalled", e) }
        }
        runCatching {
            api.query(node.id, DataItem.ITEM_BATTERY)
                .addOnSuccessListener { SetupDiagnosticsBatteryCallback(it) }
                .addOnFailureListener { e -> Log.w(TAG, "query battery", e) }
        }
        runCatching {
            api.subscribe(node.id, DataItem.ITEM_CONNECTION) { id, _, r ->
                if (r.connectedStatus == DataSubscribeResult.RESULT_CONNECTION_CONNECTED) refresh()
                else if (id == curNode?.id) {
                    curNode = null
                    onStatus?.invoke("未连接手表（手表已断开）")
                }
            }.addOnSuccessListener { SetupDiagnosticsItemCallback(it) }
                .addOnFailureListener { e -> Log.w(TAG, "subscribe ITEM_CONNECTION", e) }
        }
    }

    fun registerListener() {
        val n = curNode ?: return
        guard("registerListener") {
            Wearable.getMessageApi(ctx).addListener(n.id, listener)
                .addOnSuccessListener { setWearActivated(n.id); ListenerReady(it) }
                .addOnFailureListener { e -> onStatus?.invoke("已连接手表，但消息监听注册失败：${e.message}") }
        }
    }

    fun launchWearApp(page: String = "pages/index", cb: ((Boolean) -> Unit)? = null) {
        val n = curNode
        if (n == null || !ready()) { cb?.invoke(false); return }
        guard("launchWearApp", { cb?.invoke(false) }) {
            Wearable.getNodeApi(ctx).launchWearApp(n.id, page)
                .addOnSuccessListener { LaunchWearAppCallback(cb)(it) }
                .addOnFailureListener { e ->
                    onStatus?.invoke("打开手表应用失败：${e.message}")
                    cb?.invoke(false)
                }
        }
    }

    // ---- 发送 ----

    fun sendRaw(node: Node, json: JSONObject, cb: (Boolean) -> Unit) {
        val s = json.toString()
        val done = once(cb)
        guard("sendRaw", { done(false) }) {
            Wearable.getMessageApi(ctx).sendMessage(node.id, s.toByteArray(Charsets.UTF_8))
                .addOnSuccessListener { SendRawResult(s, done)(it) }
                .addOnFailureListener { e -> Log.w(TAG, "send fail: ${s.take(60)}", e); done(false) }
        }
    }

    /** 发给当前手表；未连接时直接回调 false。 */
    fun sendJson(json: JSONObject, cb: (Boolean) -> Unit) {
        val n = curNode
        if (n == null || !ready()) { cb(false); return }
        sendRaw(n, json, cb)
    }

    fun sendNotify(nodeId: String, title: String, text: String) {
        guard("sendNotify") {
            Wearable.getNotifyApi(ctx).sendNotify(nodeId, title, text)
                .addOnSuccessListener { NotifyStatusLogger(it) }
                .addOnFailureListener { e -> Log.w(TAG, "sendNotify fail", e) }
        }
    }

    // ---- 模式（存 SharedPreferences，并下发手表）----

    fun translateMode(): String = if (!ready()) "watch" else prefs().getString(KEY_TRANS, "watch") ?: "watch"

    fun setTranslateMode(m: String) {
        prefs().edit().putString(KEY_TRANS, m).apply()
        sendTransCfg(m)
    }

    fun answerBookMode(): String = if (!ready()) "watch" else prefs().getString(KEY_ANSWER, "watch") ?: "watch"

    fun setAnswerBookMode(m: String) {
        prefs().edit().putString(KEY_ANSWER, m).apply()
        sendAnswerCfg(m)
    }

    fun sendTransCfg(m: String) = sendJson(JSONObject().put("t", "trans_cfg").put("mode", m), TransCfgSent())

    fun sendAnswerCfg(m: String) = sendJson(JSONObject().put("t", "answerbook_cfg").put("mode", m), AnswerCfgSent())

    /** 翻译调试日志：追加到 translate_debug.log，超过 256KB 清空重写。 */
    @Synchronized
    fun dbgT(msg: String) {
        DebugLog.d(TAG, "[translate] $msg")
        if (!ready()) return
        runCatching {
            val f = TranslateDebugFileProvider()
            if (f.length() > 256 * 1024) f.writeText("")
            f.appendText(SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + msg + "\n")
        }
    }

    // ---- 笔记 / 图片同步 ----

    private fun store() = LocalStore(ctx)

    private fun catName(kind: String, catId: String): String =
        store().getCategories(kind).firstOrNull { it.id == catId }?.name ?: "未分类"

    private fun itemJson(item: LocalStore.Item): JSONObject = JSONObject()
        .put("t", "item").put("kind", item.kind).put("name", item.name)
        .put("category", catName(item.kind, item.categoryId)).put("content", item.content)
        .put("hash", item.hash).put("createdAt", item.createdAt).put("prev", JSONArray(item.prevHashes))

    /** 推送单条；手表已带上旧哈希，成功后清掉本地 prevHashes。 */
    fun sendItemToWatch(item: LocalStore.Item, cb: ((Boolean) -> Unit)? = null) {
        val report = SendItemResult(item, cb)
        if (!ready() || curNode == null) { report(false); return }
        sendJson(itemJson(item)) { ok ->
            if (ok && item.prevHashes.isNotEmpty()) runCatching { store().clearPrevHashes(item.kind, item.id) }
            report(ok)
        }
    }

    fun deleteOnWatch(kind: String, hashes: List<String>, names: List<String>, cb: ((Boolean) -> Unit)? = null) {
        val json = JSONObject().put("t", "delete").put("kind", kind)
            .put("hashes", JSONArray(hashes)).put("names", JSONArray(names))
        sendJson(json, DeleteOnWatchCallback(cb))
    }

    fun pushCategories(type: String, cb: ((Boolean) -> Unit)? = null) {
        if (!ready()) { PushCategoriesResult(type, cb)(false); return }
        val arr = JSONArray()
        store().getCategories(type).forEach { arr.put(JSONObject().put("name", it.name).put("order", it.order)) }
        sendJson(JSONObject().put("t", "cats").put("kind", type).put("list", arr), PushCategoriesResult(type, cb))
    }

    /** 逐条顺序发送；全部完成后手表弹通知，onDone(全部成功, 条数)。 */
    fun sendItems(type: String, items: List<LocalStore.Item>, onDone: (Boolean, Int) -> Unit) {
        val n = curNode
        if (n == null || !ready()) { onDone(false, items.size); return }
        sendSeq(items.map { itemJson(it) }, 0, true, SendItemsDone(n, items, type, onDone))
    }

    private fun sendSeq(list: List<JSONObject>, i: Int, allOk: Boolean, done: (Boolean) -> Unit) {
        if (i >= list.size) { done(allOk); return }
        sendJson(list[i]) { ok -> sendSeq(list, i + 1, allOk && ok, done) }
    }

    /** 请手表把它那边的笔记/图片发过来（手表回 item / cats 消息）。 */
    fun requestSync(cb: (Boolean) -> Unit) = sendJson(JSONObject().put("t", "sync_ask"), RequestSyncCallback(cb))

    /** 手表请求同步时：分类 + 全部条目（先笔记后图片），最后发 sync_done。 */
    fun streamAllToWatch(onDone: ((Boolean) -> Unit)? = null) {
        val kinds = listOf("note", "image")
        var allOk = true
        fun step(k: Int) {
            if (k >= kinds.size) {
                sendJson(JSONObject().put("t", "sync_done")) { ok ->
                    allOk = allOk && ok
                    StreamAllToWatchCallback(allOk)
                    onDone?.invoke(allOk)
                }
                return
            }
            val type = kinds[k]
            pushCategories(type) { ok1 ->
                allOk = allOk && ok1
                val items = runCatching { store().getItems(type) }.getOrDefault(emptyList())
                if (items.isEmpty()) step(k + 1)
                else sendItems(type, items) { ok2, _ -> allOk = allOk && ok2; step(k + 1) }
            }
        }
        step(0)
    }

    private fun receiveItem(j: JSONObject) {
        val kind = j.optString("kind", "note")
        val s = store()
        val cat = j.optString("category").ifEmpty { "未分类" }
        val catId = s.getCategories(kind).firstOrNull { it.name == cat }?.id ?: s.addCategory(kind, cat).id
        val added = s.addItemIfNew(kind, catId, j.optString("name"), j.optString("content"), j.optString("hash"))
        onStatus?.invoke(if (added != null) "已从手表收到：${j.optString("name")}" else "手表条目已存在：${j.optString("name")}")
    }

    private fun receiveCats(j: JSONObject) {
        val arr = j.optJSONArray("list") ?: return
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { it.optString("name") to it.optInt("order", i) }
        }.filter { it.first.isNotEmpty() }
        store().mergeCategories(j.optString("kind", "note"), list)
    }

    private fun receiveDelete(j: JSONObject) {
        val kind = j.optString("kind", "note")
        val s = store()
        j.optJSONArray("hashes")?.let { a -> for (i in 0 until a.length()) s.deleteByHash(kind, a.optString(i)) }
        j.optJSONArray("names")?.let { a -> for (i in 0 until a.length()) s.deleteByName(kind, a.optString(i)) }
        onStatus?.invoke("手表已删除条目，本地已同步")
    }

    // ---- 手表消息分发 ----

    private fun onMessage(text: String) {
        val j = runCatching { JSONObject(text) }.getOrNull()
        if (j == null) { DebugLog.d(TAG, "非 JSON 消息: ${text.take(60)}"); return }
        val t = j.optString("t")
        if (!ready()) return
        guard("onMessage $t") {
            when (t) {
                "mp3_prog", "cover_prog" -> onWatchProg?.invoke(j)
                "play" -> onWatchPlay?.invoke(j)
                "sync_req" -> { onStatus?.invoke("手表请求同步，正在回传…"); streamAllToWatch() }
                "item" -> receiveItem(j)
                "cats" -> receiveCats(j)
                "delete" -> receiveDelete(j)
                "item_ack" -> onStatus?.invoke(
                    if (j.optBoolean("ok", true)) "手表已收到：${j.optString("name")}" else "手表接收失败：${j.optString("name")}")
                "translate" -> onTranslate(j)
                "answerbook" -> onAnswer(j)
                "cam_shutter" -> onShutter()
                "cam_nak" -> onCamNak()
                "ninebot" -> onNinebot(j)
                else -> DebugLog.d(TAG, "未处理的消息: ${text.take(80)}")
            }
        }
    }

    // ---- 翻译 ----

    private fun localLookup(text: String): String? = runCatching {
        LocalDict.ensureLoaded(ctx)
        LocalDict.lookup(text) ?: LocalDict.lookup(text.lowercase(Locale.ROOT))
    }.getOrNull()

    /** cloud：云端优先、失败回退本地词库；local / watch：本地词库优先、未命中回退云端。 */
    private fun onTranslate(j: JSONObject) {
        val text = j.optString("text").ifEmpty { j.optString("word") }.trim()
        val id = j.opt("id")
        val mode = translateMode()
        dbgT("收到翻译请求 id=$id mode=$mode text=$text")
        fun reply(result: String?, src: String) {
            dbgT("结果[$src]: ${result ?: "(无)"}")
            val out = JSONObject().put("t", "translate_result").put("id", id).put("text", text)
                .put("result", result ?: "").put("src", src).put("ok", result != null)
            sendJson(out, TranslateResultReported())
        }
        if (text.isEmpty()) { reply(null, "none"); return }
        if (mode != "cloud") localLookup(text)?.let { reply(it, "local"); return }
        if (cloudTranslateUrl.isEmpty()) {
            val l = if (mode == "cloud") localLookup(text) else null
            reply(l, if (l != null) "local" else "none"); return
        }
        Thread {
            val c = cloudTranslate(text)
            val l = if (c == null && mode == "cloud") localLookup(text) else null
            when {
                c != null -> reply(c, "cloud")
                l != null -> reply(l, "local")
                else -> reply(null, "none")
            }
        }.start()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun cloudTranslate(text: String): String? {
        val pair = if (text.any { it in '\u4e00'..'\u9fff' }) "zh-CN|en" else "en|zh-CN"
        return runCatching {
            httpGet("$cloudTranslateUrl?q=${enc(text)}&langpair=${enc(pair)}")?.let { body ->
                JSONObject(body).optJSONObject("responseData")?.optString("translatedText")?.takeIf { it.isNotBlank() }
            }
        }.onFailure { dbgT("云端翻译失败: ${it.message}") }.getOrNull()
    }

    // ---- 答案之书 ----

    private fun onAnswer(j: JSONObject) {
        val q = j.optString("q").ifEmpty { j.optString("question") }
        val id = j.opt("id")
        fun reply(a: String, src: String) = sendJson(
            JSONObject().put("t", "answerbook_result").put("id", id).put("q", q).put("answer", a).put("src", src),
            AnswerResultSent())
        val url = answerBookUrl
        if (url.isEmpty()) { reply(ANSWERS.random(), "phone"); return }
        Thread {
            val a = runCatching {
                httpGet("$url?q=${enc(q)}")?.let { b ->
                    val o = JSONObject(b)
                    (o.optJSONObject("data")?.optString("answer") ?: "").ifBlank { o.optString("answer") }.takeIf { it.isNotBlank() }
                }
            }.getOrNull()
            if (a != null) reply(a, "cloud") else reply(ANSWERS.random(), "phone")
        }.start()
    }

    // ---- 相机 ----

    private fun previewJson(b64: String) = JSONObject().put("t", "cam_preview").put("data", b64)

    /** 手表按快门：经无障碍服务按下手机相机快门（方式见 camera_shutter_mode），成功后回传预览。 */
    private fun onShutter() {
        val mode = prefs().getString(KEY_SHUTTER, "auto") ?: "auto"
        val svc = ScreenControlService.instance
        if (svc == null || !ScreenControlService.isEnabled()) {
            onStatus?.invoke("手表请求拍照，但屏幕控制无障碍服务未开启")
            sendJson(JSONObject().put("t", "cam_result").put("ok", false).put("msg", "手机未开启无障碍服务")) {}
            return
        }
        svc.shutter { ok ->
            onStatus?.invoke(if (ok) "已按下快门（$mode）" else "快门失败（$mode）")
            sendJson(JSONObject().put("t", "cam_result").put("ok", ok).put("mode", mode)) {}
            if (ok) Thread {
                Thread.sleep(1500)   // 等相机把照片写入相册
                sendPreview()
            }.start()
        }
    }

    private fun sendPreview() {
        val b64 = runCatching { previewProvider() }.getOrNull()
        if (b64 == null) { CameraPreviewSent()(false); return }
        lastPreview = b64
        sendJson(previewJson(b64), CameraPreviewSent())
    }

    private fun onCamNak() {
        val p = lastPreview
        if (p == null) { CamNakReport()(false); return }
        sendJson(previewJson(p), CamNakReport())
    }

    /** 相册里最新一张照片，缩到最长边 240 的 JPEG（Base64）。 */
    private fun latestPhotoPreview(): String? {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val id = ctx.contentResolver.query(uri, arrayOf(MediaStore.Images.Media._ID), null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return null
        val bytes = ctx.contentResolver.openInputStream(ContentUris.withAppendedId(uri, id))?.use { it.readBytes() } ?: return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var sample = 1
        while (maxOf(o.outWidth, o.outHeight) / sample > 480) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = 240f / maxOf(bmp.width, bmp.height)
        val small = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
        val out = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 70, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    // ---- 九号 ----

    /** 手表发来九号指令：开关与无障碍都开着才交给屏幕控制服务，结果经 NinebotResult 回传。 */
    private fun onNinebot(j: JSONObject) {
        val cmd = j.optString("cmd")
        val result = NinebotResult()
        val on = prefs(PREFS_STATE).getBoolean(KEY_NINEBOT, false)
        val svc = ScreenControlService.instance
        when {
            !on -> result("九号控制未开启：请在手机端打开九号电摩控制开关")
            svc == null || !ScreenControlService.isEnabled() -> result("九号控制失败：手机未开启屏幕控制无障碍服务")
            else -> {
                onStatus?.invoke("手表请求九号：$cmd")
                svc.ninebot(cmd) { result(it) }
            }
        }
    }
}
