/*
 * Streams audio files and their cover images from the phone to a paired watch over the wearable
 * message channel held by WearComms, and reports connection state and watch replies back to the
 * UI. init wires WearComms callbacks into this object, and it must run before every other call
 * because appCtx is lateinit. sendMp3 runs a worker thread that sends a start packet, Base64
 * chunks and an end packet, then optionally a cover. Each packet goes through syncSend, which
 * blocks until the channel acknowledges it. Progress reports from the watch land in shared
 * @Volatile fields that the worker reads for stall detection and for its final verdict. Every UI
 * callback is posted to the main thread.
 */
package com.priviria.phone.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.priviria.phone.WearComms
import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener
import com.xiaomi.xms.wearable.service.ServiceApi
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A process-wide singleton, so the transfer flag, the watch-report fields and the registered
 * listener are shared by all callers.
 */
object WearMusicComms {
    private const val TAG = "WearMusicComms"
    /** 每个分片的字节数。 */
    private const val CHUNK_SIZE = 512
    /** 手环回报停滞阈值：传输中超过该时长没收到进度回报即中止传输。 */
    private const val WEAR_STALL_MS = 20_000L

    /**
     * Receives (connected, detail) pairs and is only invoked through postState, so it always runs
     * on the main thread.
     */
    var onConnectionStateChanged: ((Boolean, String) -> Unit)? = null
    /**
     * Every log line is also written to logcat and then posted here on the main thread.
     */
    var onLogMessage: ((String) -> Unit)? = null
    /** 手环→手机的播放消息，在主线程回调。 */
    var onWearMessage: ((JSONObject) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var serviceListener: OnServiceConnectionListener? = null
    private var serviceApi: ServiceApi? = null
    /**
     * Allows only one transfer at a time. It is set on the calling thread before the worker starts
     * and cleared on the main thread together with onComplete.
     */
    @Volatile private var isSending = false
    private lateinit var appCtx: Context

    // 发送期间收到的手环“已收/已保存”回报（后台线程读取，@Volatile 保证可见）
    @Volatile var lastWearBytes: Long = -1
        private set
    @Volatile var lastWearNote: String = ""
        private set
    /**
     * A value of 0 means no matching watch report has arrived yet, and the stall check treats that
     * as zero idle time.
     */
    @Volatile private var wearLastAt: Long = 0
    // 当前发送的文件名：用来过滤掉其他文件的进度回报
    @Volatile private var transferName: String? = null

    /** 是否已收到手环的“已保存”回报。 */
    @Volatile var wearConfirmedSaved = false
        private set

    /**
     * Only the application context is stored, so the singleton does not hold an Activity.
     */
    fun init(context: Context) {
        appCtx = context.applicationContext
        WearComms.init(context)
        WearComms.onWatchProg = { payload ->
            val name = payload.optString("name")
            if (transferName == null || name == transferName) {
                // While a transfer is running, reports for other file names are dropped. With
                // transferName null, any report updates the fields.
                lastWearBytes = payload.optLong("bytes", -1)
                lastWearNote = payload.optString("note", "")
                wearLastAt = System.currentTimeMillis()
                // Once set, this stays true until the next sendMp3 resets it.
                if (lastWearNote == "saved") wearConfirmedSaved = true
            }
            log("手环回报: $name ${lastWearBytes / 1024} KB note=$lastWearNote")
        }
        // Playback messages from the watch are handed to the main thread before onWearMessage sees
        // them.
        WearComms.onWatchPlay = { payload ->
            mainHandler.post { onWearMessage?.invoke(payload) }
        }
    }

    val isConnected: Boolean get() = WearComms.isConnected()

    /**
     * 刷新手环连接状态；手表已装快应用时将其唤起，唤起失败则改用消息唤起。
     */
    fun refreshConnection() {
        // 先刷新底层通道
        WearComms.refresh()
        // 再在后台线程查询并唤起手表应用
        thread(name = "MusicConnCheck") {
            // Polls the channel up to 25 times at 100 ms, about 2.5 s, before checking for a node.
            var waited = 0
            while (!WearComms.isConnected() && waited < 25) {
                Thread.sleep(100)
                waited++
            }
            val nodeId = WearComms.nodeId()
            if (nodeId == null) {
                postState(false, "手环未连接：请先在小米穿戴/运动健康中连接手环")
                return@thread
            }
            postState(true, "已连接手表")
            try {
                val topic = CountDownLatch(1)
                var installed = false
                // If the SDK returns no task, the elvis branch releases the latch at once. If no
                // callback arrives within 4 s, installed stays false and the code reports the app
                // as not installed.
                Wearable.getNodeApi(appCtx).isWearAppInstalled(nodeId)
                    ?.addOnSuccessListener { ok -> installed = ok; topic.countDown() }
                    ?.addOnFailureListener { topic.countDown() }
                    ?: topic.countDown()
                topic.await(4, TimeUnit.SECONDS)
                if (installed) {
                    postState(true, "手环已装「传输助手」，已唤起")
                    // If the direct page launch fails, it falls back to a launch message over the
                    // data channel.
                    WearComms.launchWearApp("pages/index") { ok ->
                        if (!ok) launchViaMessage()
                    }
                } else {
                    postState(false, "手表未安装「传输助手」快应用：先安装 rpk（包名 com.cahkcs.toxun、签名一致）")
                }
            } catch (t: Throwable) {
                log("查手表应用异常: ${t.message}")
                postState(true, "已连接手表（快应用安装状态未知）")
            }
        }
    }

    /**
     * Sends a single {"t":"launch"} packet and waits up to 4 s for delivery. It blocks whichever
     * thread the launch callback runs on.
     */
    private fun launchViaMessage() {
        val payload = JSONObject().apply { put("t", "launch") }
        val ok = syncSend(payload, 4000)
        val msg = if (ok) "已唤起手表快应用（消息协议）" else "唤起失败：手表端无响应（通道未建立或 rpk 版本过旧不认识 launch）"
        log(msg)
        postState(ok, msg)
    }

    /** 注册穿戴服务连接监听：连上后刷新连接状态，断开时上报状态。 */
    fun registerServiceListener() {
        // Does nothing before init or when a listener is already registered, so repeated calls do
        // not stack listeners.
        if (!::appCtx.isInitialized || serviceListener != null) return
        try {
            // The service API instance is cached and reused by unregisterServiceListener.
            val api = serviceApi ?: Wearable.getServiceApi(appCtx).also { serviceApi = it }
            val listener = object : OnServiceConnectionListener {
                override fun onServiceConnected() {
                    log("穿戴服务已连接")
                    // Each service reconnect re-runs the full node check and app launch.
                    refreshConnection()
                }
                override fun onServiceDisconnected() {
                    log("与小米穿戴服务的连接已断开（不是手表掉线，是手机↔穿戴服务这层）")
                    postState(false, "与小米穿戴服务断开：请确认已安装并登录小米穿戴/运动健康")
                }
            }
            api.registerServiceConnectionListener(listener)
            serviceListener = listener
            log("已注册穿戴服务连接监听")
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "registerServiceListener", t)
        }
    }

    /** 注销穿戴服务连接监听。 */
    fun unregisterServiceListener() {
        // Does nothing if no listener was registered. The field is cleared even when unregistering
        // throws, so a later register can run again.
        val listener = serviceListener ?: return
        try {
            serviceApi?.unregisterServiceConnectionListener(listener)
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "unregisterServiceListener", t)
        }
        serviceListener = null
    }

    /**
     * 分片传输音频：起始包、逐个 512B 分片、结束包，之后可选发送封面。
     * 每个包都同步等待发送结果，失败即中断传输。
     */
    fun sendMp3(
        fileName: String,
        audioBytes: ByteArray,
        coverJpeg: ByteArray? = null,
        durationMs: Long = 0L,
        onProgress: (sentParts: Int, totalParts: Int, speedKbps: Float) -> Unit,
        onComplete: (Boolean, String?) -> Unit
    ) {
        // Both rejections call onComplete synchronously on the caller's thread, not through
        // mainHandler.
        if (!WearComms.isConnected()) {
            onComplete(false, "手环未连接，请先连接手环")
            return
        }
        if (isSending) {
            onComplete(false, "当前有正在进行的传输任务，请稍候")
            return
        }
        // The flag is set before the thread starts, so a second call from the same thread is
        // rejected immediately.
        isSending = true
        thread(name = "MusicSendThread") {
            try {
                transferName = fileName
                // Clears watch reports from any earlier transfer so that the stall check and the
                // final verdict only see this file.
                lastWearBytes = -1; lastWearNote = ""; wearLastAt = 0
                wearConfirmedSaved = false

                val totalSize = audioBytes.size
                // Ceiling division. For example, 1300 bytes gives (1300+511)/512 = 3 chunks of
                // 512, 512 and 276 bytes. An empty array gives 0 chunks, so only the start and end
                // packets are sent.
                val totalChunks = (totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE

                log("开始传输音频: $fileName (${totalSize / 1024} KB, 共 $totalChunks 包)")
                val startTime = System.currentTimeMillis()

                // 构造起始包
                val payloadConstruct = { nameStr: String, durVal: Long ->
                    JSONObject().apply {
                        put("t", "mp3_start")
                        put("name", nameStr)
                        put("size", totalSize)
                        put("chunks", totalChunks)
                        if (durVal > 0) put("duration", durVal)
                    }
                }

                if (!syncSend(payloadConstruct(fileName, durationMs))) {
                    throw RuntimeException("发送起始头包失败，请检查手环端是否已打开快应用")
                }

                Thread.sleep(60)

                var offset = 0
                for (i in 0 until totalChunks) {
                    val start = i * CHUNK_SIZE
                    val end = minOf(start + CHUNK_SIZE, totalSize)
                    val chunkBytes = audioBytes.copyOfRange(start, end)
                    val b64 = Base64.encodeToString(chunkBytes, Base64.NO_WRAP)

                    val payload = JSONObject().apply {
                        put("t", "mp3_chunk")
                        put("name", fileName)
                        put("i", i)
                        put("c", b64)
                    }

                    if (!syncSend(payload)) {
                        throw RuntimeException("发送分片 $i 失败")
                    }

                    offset += (end - start)
                    val elapsed = System.currentTimeMillis() - startTime
                    // 计算传输速度（KB/s）
                    val speedKbps = if (elapsed > 100) (offset / 1024f) / (elapsed / 1000f) else 0f

                    mainHandler.post {
                        onProgress(i + 1, totalChunks, speedKbps)
                    }

                    // 手表端停滞检测：每 100 片采样一次，手环已有回报但超过阈值没有新回报即终止传输。
                    if (i > 0 && i % 100 == 0) {
                        // If the watch has never reported, idle is 0, so the transfer is never
                        // aborted for silence alone.
                        val idle = if (wearLastAt <= 0) 0L else System.currentTimeMillis() - wearLastAt
                        if (idle > WEAR_STALL_MS) {
                            throw RuntimeException("手环端已 ${idle / 1000} 秒没有回报（可能崩溃/被系统回收/切到后台），已在第 ${i + 1}/$totalChunks 片主动中止；手环最后汇报已收 ${lastWearBytes.coerceAtLeast(0L) / 1024} KB")
                        }
                    }

                    // A fixed 50 ms gap between chunks, on top of the blocking wait for each send
                    // result.
                    Thread.sleep(50)
                }

                // 发送结束标志
                val endPayload = JSONObject().apply {
                    put("t", "mp3_end")
                    put("name", fileName)
                }
                if (!syncSend(endPayload)) {
                    throw RuntimeException("发送结束校验包失败")
                }

                val totalTime = (System.currentTimeMillis() - startTime) / 1000f
                val avgSpeed = if (totalTime > 0.1f) (totalSize / 1024f) / totalTime else 0f

                log("音频传输完成: $fileName, 耗时 ${String.format("%.1f", totalTime)}s, 平均速率 ${String.format("%.1f", avgSpeed)} KB/s")

                // 音频之后用同一通道发送封面，失败不影响音频结果
                if (coverJpeg != null && coverJpeg.isNotEmpty()) {
                    try {
                        sendCover(fileName, coverJpeg)
                    } catch (t: Throwable) {
                        log("封面传输失败（不影响音频）: ${t.message}")
                    }
                }

                // 根据手环回报给出结论
                val note = if (wearConfirmedSaved) null
                else "未收到手环的「已保存」确认（手环最后回报：${if (lastWearNote.isEmpty()) "无" else lastWearNote}，已收 ${lastWearBytes.coerceAtLeast(0)/1024} KB）"
                transferName = null
                mainHandler.post {
                    // The flag is cleared on the main thread right before the callback, so
                    // onComplete can start a new transfer.
                    isSending = false
                    onComplete(true, note)
                }
            } catch (e: Throwable) {
                val errMsg = "传输中断: ${e.message}"
                log(errMsg)
                mainHandler.post {
                    isSending = false
                    onComplete(false, errMsg)
                }
            }
        }
    }

    /** 把 JPEG 封面分片发到手环。 */
    private fun sendCover(fileName: String, jpeg: ByteArray) {
        // Uses the same chunk framing as the audio, with cover_ packet types. It runs on the send
        // thread, and its exceptions propagate to sendMp3's try block.
        val totalChunks = (jpeg.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        val startPayload = JSONObject().apply {
            put("t", "cover_start")
            put("name", fileName)
            put("size", jpeg.size)
            put("chunks", totalChunks)
        }
        if (!syncSend(startPayload)) throw RuntimeException("封面起始包失败")
        Thread.sleep(60)
        for (i in 0 until totalChunks) {
            val start = i * CHUNK_SIZE
            val end = minOf(start + CHUNK_SIZE, jpeg.size)
            val b64 = Base64.encodeToString(jpeg.copyOfRange(start, end), Base64.NO_WRAP)
            val p = JSONObject().apply {
                put("t", "cover_chunk")
                put("name", fileName)
                put("i", i)
                put("c", b64)
            }
            if (!syncSend(p)) throw RuntimeException("封面分片 $i 失败")
            Thread.sleep(50)
        }
        val endPayload = JSONObject().apply {
            put("t", "cover_end")
            put("name", fileName)
        }
        if (!syncSend(endPayload)) throw RuntimeException("封面结束包失败")
        log("封面已发送: ${jpeg.size} B / $totalChunks 包")
    }

    /**
     * 同步发送：通过 CountDownLatch 阻塞直到发送回调返回或超时，超时或异常时返回 false。
     */
    private fun syncSend(json: JSONObject, timeoutMs: Long = 5000): Boolean {
        // Bridges the asynchronous send callback to a blocking Boolean. The latch is released by
        // whichever thread delivers the result.
        val latch = CountDownLatch(1)
        var success = false
        try {
            WearComms.sendJson(json) { ok ->
                success = ok
                latch.countDown()
            }
        } catch (t: Throwable) {
            log("sendMessage exception: ${t.message}")
            // A synchronous throw from sendJson counts as a failed send without waiting.
            return false
        }

        try {
            // The await result is ignored. On timeout, success keeps whatever the callback has set
            // so far, which is false if it has not fired.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            return success
        } catch (e: InterruptedException) {
            return false
        }
    }

    /**
     * Posts to the main thread so callers on worker threads can report state safely.
     */
    private fun postState(connected: Boolean, detail: String) {
        mainHandler.post { onConnectionStateChanged?.invoke(connected, detail) }
    }

    private fun log(message: String) {
        android.util.Log.i(TAG, message)
        mainHandler.post { onLogMessage?.invoke(message) }
    }
}
