/*
 * Gets audio ready for a wearable and sends it there: a built-in test clip, a file picked from
 * storage, or a song resolved from a link, ID or title through MusicSource and downloaded into a
 * private library folder. Parsing, downloads and compression run on kotlin.concurrent threads and
 * post view updates back with runOnUiThread. Each library mp3 may have a <name>.min.mp3 copy made
 * by Mp3Compressor and a <name>.jpg cover. Picked and built-in files pass prepareForSend's size
 * checks, library files their own compression step, and all of them end in startTransfer, which
 * probes the duration before doSendMp3 streams the bytes through WearMusicComms. Preview playback
 * shares one MediaPlayer, and the library operations are exposed to other code through
 * LibraryBridge.
 */
package com.priviria.phone.music

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.priviria.phone.R
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MusicActivity : AppCompatActivity() {

    // ---------- 本地库操作入口（经 LibraryBridge 调用） ----------
    /** 本地库 mp3 列表（不含压缩副本）。 */
    fun libListFiles(): List<File> = localMusicFiles()
    /** 给定 mp3 的压缩副本（.min.mp3）；不存在返回 null。 */
    fun libMinFileOf(mp3: File): File? =
        minFileFor(mp3).let { if (it.exists()) it else null }
    /**
     * Plays with an empty completion callback, so no dialog reopens when playback ends; the shared
     * player is still replaced, which stops any other preview.
     */
    fun libPlay(file: File, label: String) {
        playLocalFile(file, label) { }
    }
    /**
     * The callback runs after a skip, after either choice in the result dialog, and after a
     * failure, so the library badge is refreshed in every case; runOnUiThread keeps that refresh
     * on the main thread whichever thread delivers the callback.
     */
    fun libCompress(file: File) {
        compressLibraryFile(file, force = false) {
            runOnUiThread { updateLibraryCount() }
        }
    }
    /**
     * Plain forwards for bridge callers; skipCompress stays false, so a large file without a
     * compressed copy is compressed before it is uploaded.
     */
    fun libUpload(file: File) { uploadLibraryFile(file) }
    fun libDelete(file: File) { deleteLibraryFile(file) }

    /**
     * All views below are lateinit and assigned in initViews, so touching any of them before
     * onCreate has run initViews throws UninitializedPropertyAccessException.
     */
    private lateinit var viewStatusDot: View
    private lateinit var tvDeviceStatus: TextView
    private lateinit var tvDeviceDetail: TextView
    private lateinit var btnRefreshDevice: Button

    private lateinit var btnPreviewBuiltin: MaterialButton
    private lateinit var btnSendTestMp3: MaterialButton

    private lateinit var tvSelectedFile: TextView
    private lateinit var btnPickFile: MaterialButton
    private lateinit var btnPreviewSelected: MaterialButton
    private lateinit var btnSendSelected: MaterialButton

    private lateinit var etCloudQuery: TextInputEditText
    private lateinit var btnParseCloud: MaterialButton
    private lateinit var btnParseAndUpload: MaterialButton
    private lateinit var btnVipClaim: MaterialButton
    private lateinit var layoutCloudResult: LinearLayout
    private lateinit var ivSongCover: ImageView
    private lateinit var tvCloudSongName: TextView
    private lateinit var tvCloudSongArtist: TextView
    private lateinit var tvCloudSongAlbum: TextView

    private lateinit var btnPreviewCloud: MaterialButton
    private lateinit var btnSendCloud: MaterialButton

    // 本地解析 / Cookie / 本地库
    private lateinit var swLocalParse: SwitchMaterial
    private lateinit var tvParseMode: TextView
    private lateinit var btnCookie: MaterialButton
    private lateinit var btnLocalLibrary: MaterialButton

    // 多平台来源选择（Chip 单选）+ 当前选中来源的状态/配置提示
    private lateinit var cgSourcePlatform: ChipGroup
    private lateinit var tvSourceStatus: TextView

    // 进度 / 日志 / 历史
    internal lateinit var progressBar: LinearProgressIndicator
    /**
     * These two are internal rather than private; every download, compression and transfer path in
     * this class writes to the same bar and status line.
     */
    internal lateinit var tvProgressInfo: TextView
    private lateinit var tvLogOutput: TextView
    private lateinit var btnClearHistory: Button
    private lateinit var tvUploadHistory: TextView

    /**
     * Holds the local-parse switch and the stored cookie under the companion keys; upload history
     * lives in a separate music_history file opened inside the history methods.
     */
    private val prefs by lazy { getSharedPreferences("music_helper", MODE_PRIVATE) }

    // 多平台：来源 chip 映射 + 当前首选（null=自动识别）；本地解析/Cookie 仅对「网易」（首选或自动）生效
    private val chipIds = HashMap<Int, MusicSource.Source?>()
    /**
     * Written only by the chip listener through chipIds, where the auto chip maps to null, so an
     * unknown id also falls back to automatic detection. A null value is passed to
     * MusicSource.parse and shown by applySourceStatusUi as the first source's status.
     */
    private var preferredSource: MusicSource.Source? = null

    /**
     * One flag for all three previews (built-in, selected, cloud), so pressing any preview button
     * while another is playing only stops playback instead of switching. stopAudioPreview is the
     * only place that clears it.
     */
    private var isPlayingPreview = false
    /**
     * The single player shared by every preview; each creation site calls stopAudioPreview first,
     * so the previous instance is released before a new one is assigned.
     */
    private var mediaPlayer: android.media.MediaPlayer? = null

    // 当前选中的本地音频
    private var selectedAudioUri: Uri? = null
    private var selectedAudioName: String? = null
    /**
     * The whole picked file held in memory; handleSelectedAudio sets name and bytes together, and
     * btnSendSelected does nothing while the bytes are null.
     */
    private var selectedAudioBytes: ByteArray? = null

    // 领黑胶会员卡：复制邀请文案并打开网易云音乐
    private fun claimVinylMembership() {
        // The text is copied before looking for the app, so the clipboard is filled even when no
        // launch intent exists and the method returns after the hint toast.
        val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("黑胶会员卡", VIP_CLAIM_TEXT))
        Toast.makeText(this, "邀请文案已复制", Toast.LENGTH_SHORT).show()
        val launch = packageManager.getLaunchIntentForPackage(NETEASE_PACKAGE)
        if (launch == null) {
            Toast.makeText(this, "未检测到网易云音乐，请手动打开 App 后粘贴领取", Toast.LENGTH_LONG).show()
            return
        }
        startActivity(launch)
    }

    /**
     * Set on the main thread in finishParsedSong; the cloud preview and send actions read its
     * audioUrl, and setButtonsEnabled uses it to decide whether btnSendCloud may be enabled.
     */
    private var currentCloudSong: NetEaseSongInfo? = null
    /**
     * Written from the parse worker in parseAnySource before the result is known, then read by
     * finishParsedSong on that same thread to prefix the file name, e.g. "[网易] ".
     */
    private var currentCloudSourceLabel: String? = null  // 当前解析到的来源（本地下载按来源打标签）
    /**
     * Set to the output file each time a download finishes with a size above zero.
     */
    private var localMp3File: File? = null

    // 运行时权限（按系统版本）
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33 and later: media-audio and notification permissions replace storage access. The
        // branch is chosen once, when the activity object is constructed.
        arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // API 31 and 32: the new Bluetooth connect permission plus legacy storage read.
        arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    } else {
        // Below API 31 the legacy Bluetooth pair and fine location are requested.
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * Activity Result API requires; a cancelled picker delivers a null uri, which is ignored.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { handleSelectedAudio(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)

        // 启动时恢复已保存的网易云 Cookie（供本地解析 VIP/付费曲目使用；未设则只能解析免费曲）
        NetEaseLocal.setCookie(prefs.getString(KEY_NETEASE_COOKIE, null)?.ifBlank { null })

        // initViews must run first: setupListeners reads the lateinit views and calls
        // applyParseModeUi and setupSourceChips, and loadUploadHistory writes into a bound view.
        initViews()
        setupListeners()
        loadUploadHistory()

        checkAndRequestPermissions()

        // 核心：初始化蓝牙服务连接状态监听
        WearMusicComms.init(this)
        WearMusicComms.registerServiceListener()

        // Publishes this instance for library callers; onDestroy clears it only while it still
        // points here, so a newer instance keeps its registration.
        LibraryBridge.host = this
    }

    /** 绑定视图 */
    private fun initViews() {
        viewStatusDot = findViewById(R.id.viewStatusDot)
        tvDeviceStatus = findViewById(R.id.tvDeviceStatus)
        tvDeviceDetail = findViewById(R.id.tvDeviceDetail)
        btnRefreshDevice = findViewById(R.id.btnRefreshDevice)

        btnPreviewBuiltin = findViewById(R.id.btnPreviewBuiltin)
        btnSendTestMp3 = findViewById(R.id.btnSendTestMp3)

        tvSelectedFile = findViewById(R.id.tvSelectedFile)
        btnPickFile = findViewById(R.id.btnPickFile)
        btnPreviewSelected = findViewById(R.id.btnPreviewSelected)
        btnSendSelected = findViewById(R.id.btnSendSelected)

        // 一处填歌名/分享链/链接，按来源解析
        etCloudQuery = findViewById(R.id.etCloudQuery)
        btnParseCloud = findViewById(R.id.btnParseCloud)
        btnParseAndUpload = findViewById(R.id.btnParseAndUpload)
        btnVipClaim = findViewById(R.id.btnVipClaim)
        layoutCloudResult = findViewById(R.id.layoutCloudResult)
        ivSongCover = findViewById(R.id.ivSongCover)
        tvCloudSongName = findViewById(R.id.tvCloudSongName)
        tvCloudSongArtist = findViewById(R.id.tvCloudSongArtist)
        tvCloudSongAlbum = findViewById(R.id.tvCloudSongAlbum)
        btnPreviewCloud = findViewById(R.id.btnPreviewCloud)
        btnSendCloud = findViewById(R.id.btnSendCloud)

        swLocalParse = findViewById(R.id.swLocalParse)
        tvParseMode = findViewById(R.id.tvParseMode)
        btnCookie = findViewById(R.id.btnCookie)
        btnLocalLibrary = findViewById(R.id.btnLocalLibrary)

        cgSourcePlatform = findViewById(R.id.cgSourcePlatform)
        tvSourceStatus = findViewById(R.id.tvSourceStatus)

        progressBar = findViewById(R.id.progressBar)
        tvProgressInfo = findViewById(R.id.tvProgressInfo)
        tvLogOutput = findViewById(R.id.tvLogOutput)
        btnClearHistory = findViewById(R.id.btnClearHistory)
        tvUploadHistory = findViewById(R.id.tvUploadHistory)
    }

    /** 初始化监听事件绑定 */
    private fun setupListeners() {
        // 刷新手环连接
        btnRefreshDevice.setOnClickListener {
            WearMusicComms.refreshConnection()
        }

        // 内置音频预览
        btnPreviewBuiltin.setOnClickListener {
            togglePreviewBuiltin()
        }

        // 发送内置MP3音频测试
        btnSendTestMp3.setOnClickListener {
            promptSendBuiltinTestAudio()
        }

        // 本地音频挑选
        btnPickFile.setOnClickListener {
            stopAudioPreview()
            filePickerLauncher.launch("audio/*")
        }

        // 选中音频预览
        btnPreviewSelected.setOnClickListener {
            togglePreviewSelected()
        }

        // 发送选中音频（大音频会先询问是否先压缩）
        btnSendSelected.setOnClickListener {
            // Ignored until a file has been read; a missing name falls back to audio.mp3. Picked
            // files skip the promptSendAudio confirmation and go straight to startTransfer once
            // prepareForSend lets them through.
            val bytes = selectedAudioBytes ?: return@setOnClickListener
            val name = selectedAudioName ?: "audio.mp3"
            prepareForSend(name, bytes) { n, b -> startTransfer(n, b) }
        }

        // 领黑胶会员卡（复制邀请文案 → 跳转网易云 App 粘贴领取）
        btnVipClaim.setOnClickListener {
            claimVinylMembership()
        }

        // 云端音乐解析并下载到本地库
        btnParseCloud.setOnClickListener {
            handleParseCloudMusic()
        }
        btnParseAndUpload.setOnClickListener {
            // 一键上传：解析并下载到本地库
            handleParseAndUploadCloudMusic()
        }
        btnParseAndUpload.setOnLongClickListener {
            // 长按「一键上传」= 打开 Cookie 设置
            showCookieDialog(); true
        }
        // The switch is restored before its listener is attached, so restoring does not write the
        // preference back; applyParseModeUi is then called directly for the initial label.
        swLocalParse.isChecked = prefs.getBoolean(KEY_LOCAL_PARSE, true)
        swLocalParse.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(KEY_LOCAL_PARSE, checked).apply()
            applyParseModeUi()
        }
        applyParseModeUi()
        btnCookie.setOnClickListener { showCookieDialog() }
        btnLocalLibrary.setOnClickListener { startActivity(Intent(this, LibraryActivity::class.java)) }

        // 多平台来源：Chip 单选，选定后立即在状态行显示
        setupSourceChips()

        // 手环回传的播放结果
        WearMusicComms.onWearMessage = { msg ->
            if (msg.optString("t") == "play") {
                // Only messages whose "t" is "play" are handled; optBoolean reads a missing field
                // as false, so an incomplete report is shown as a failure.
                val name = msg.optString("name")
                val readOk = msg.optBoolean("readOk")
                val copied = msg.optBoolean("copied")
                if (readOk && copied) {
                    tvProgressInfo.text = "已请求手环播放: $name"
                    Toast.makeText(this, "已请求手环播放。若无声音：先在「耳机」应用里连接蓝牙耳机，并用音量+调大", Toast.LENGTH_LONG).show()
                } else {
                    tvProgressInfo.text = "手环读取音乐文件失败（readOk=$readOk copied=$copied）: $name"
                    Toast.makeText(this, "手环端读取音乐文件失败（可能没写全），建议重新传一次", Toast.LENGTH_LONG).show()
                }
            }
        }

        // 在线预览试听
        btnPreviewCloud.setOnClickListener {
            togglePreviewCloud()
        }

        // 发送网易云音乐
        btnSendCloud.setOnClickListener {
            handleSendCloudMusic()
        }

        // 清空历史任务
        btnClearHistory.setOnClickListener {
            clearUploadHistory()
        }

        // 蓝牙连接状态变更 → 手环状态点变色 + 状态文字刷新
        WearMusicComms.onConnectionStateChanged = { connected, title ->
            if (connected) {
                viewStatusDot.setBackgroundResource(R.drawable.shape_dot_green)
                tvDeviceStatus.text = "手环在线 (就绪)"
                tvDeviceDetail.text = title
            } else {
                viewStatusDot.setBackgroundResource(R.drawable.shape_dot_red)
                tvDeviceStatus.text = "手环未连接"
                tvDeviceDetail.text = title
            }
        }

        // Sets the log view to the latest string each time instead of appending.
        WearMusicComms.onLogMessage = { log ->
            tvLogOutput.text = log
        }
    }

    // ---------- 内置音频预览 ----------
    private fun togglePreviewBuiltin() {
        // If any preview is playing, this press only stops it. MediaPlayer.create prepares the raw
        // resource itself, so start() can follow directly without a prepare call.
        if (isPlayingPreview) {
            stopAudioPreview()
            btnPreviewBuiltin.text = "试听音质"
            return
        }

        stopAudioPreview()
        try {
            // Any failure lands in the catch before the flag and button text change, so the
            // stopped state from stopAudioPreview remains.
            mediaPlayer = android.media.MediaPlayer.create(this, R.raw.test_song).apply {
                setOnCompletionListener {
                    stopAudioPreview()
                    btnPreviewBuiltin.text = "试听音质"
                }
                start()
            }
            isPlayingPreview = true
            btnPreviewBuiltin.text = "停止试听"
            Toast.makeText(this, "正在试听内置测试音频...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "播放测试音频失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- 选中音频预览 ----------
    private fun togglePreviewSelected() {
        // Needs a picked uri; the player reads the content again through the uri, independently of
        // the bytes held in selectedAudioBytes.
        val uri = selectedAudioUri ?: return
        if (isPlayingPreview) {
            stopAudioPreview()
            btnPreviewSelected.text = "试听"
            return
        }

        stopAudioPreview()
        try {
            mediaPlayer = android.media.MediaPlayer().apply {
                setDataSource(this@MusicActivity, uri)
                // Synchronous prepare blocks the main thread until the content is ready and must
                // come before start().
                prepare()
                setOnCompletionListener {
                    stopAudioPreview()
                    btnPreviewSelected.text = "试听"
                }
                start()
            }
            isPlayingPreview = true
            btnPreviewSelected.text = "停止"
            Toast.makeText(this, "正在试听选中音频...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 停止所有音频预览解除释放资源
    private fun stopAudioPreview() {
        // Listeners are detached before reset and release so the old player cannot call back into
        // stopAudioPreview or an onDone chain; each call has its own try, so a failing reset still
        // reaches release.
        mediaPlayer?.apply {
            try {
                setOnPreparedListener(null)
                setOnCompletionListener(null)
                setOnErrorListener(null)
            } catch (e: Exception) {}
            try {
                reset()
            } catch (e: Exception) {}
            try {
                release()
            } catch (e: Exception) {}
        }
        mediaPlayer = null
        isPlayingPreview = false
        // 重置试听按钮文字
        btnPreviewBuiltin.text = "试听音质"
        btnPreviewSelected.text = "试听"
        // All three button labels are reset, whichever preview was playing; only the cloud button
        // is guarded with isInitialized, while the other two must already be bound.
        if (::btnPreviewCloud.isInitialized) btnPreviewCloud.text = "试听音质"
    }

    // ---------------- 压缩完成对话框（含「试听压缩版」）----------------
    /** 压缩完成提示：让用户先【试听压缩后的成品】，确认手环上怎么样再发送。 */
    internal fun showCompressedDialog(origSize: Int, outBytes: ByteArray, info: Mp3Compressor.Info,
                                   onSend: () -> Unit, onCancel: () -> Unit) {
        // Example: info.millis 12345 gives "12.3" seconds and origSize 3,500,000 shows 3417 KB.
        // String.format uses the default locale, so the decimal separator follows the device.
        val secs = String.format("%.1f", info.millis / 1000.0)
        val origKb = origSize / 1024
        val outKb = outBytes.size / 1024
        val kbps = info.kbps
        val dur = String.format("%.0f", info.seconds)
        AlertDialog.Builder(this)
            .setTitle("压缩完成（耗时 $secs 秒）")
            .setMessage(
                "原文件：$origKb KB\n压缩后：$outKb KB（$kbps kbps 单声道，$dur 秒）\n\n" +
                "压缩后就是**手环上实际播放的效果**，建议先试听确认。\n" +
                "（试听的是压缩后的文件，不是原始文件）"
            )
            .setPositiveButton("试听压缩结果") { _, _ ->
                playCompressedPreview(outBytes, info) {
                    // When the preview ends or fails, the same dialog is rebuilt with the same
                    // arguments, so the user moves between listening and this dialog until
                    // choosing send or cancel; setCancelable(false) blocks any other way out.
                    showCompressedDialog(origSize, outBytes, info, onSend, onCancel)
                }
            }
            .setNegativeButton("直接发送") { _, _ -> onSend() }
            .setNeutralButton("取消") { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    /** 把压缩后的字节写到缓存并用播放器播放，完成后回调 [onDone]（继续返回压缩提示框）。 */
    private fun playCompressedPreview(bytes: ByteArray, info: Mp3Compressor.Info, onDone: () -> Unit) {
        // A fixed cache name, so each compressed preview overwrites the last one; a write failure
        // still calls onDone so the caller's dialog comes back.
        val tmp = File(cacheDir, "preview_compressed.mp3")
        try {
            tmp.writeBytes(bytes)
        } catch (e: Exception) {
            Toast.makeText(this, "写入试听文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
            onDone(); return
        }
        playLocalFile(tmp, "试听：压缩版 ${info.kbps} kbps —— 这就是手环上的音质", onDone)
    }

    /** 播放一个本地文件：停掉当前播放，prepare 完播放，播完/出错时回调 [onDone]。 */
    private fun playLocalFile(file: File, label: String, onDone: () -> Unit) {
        // onDone fires on completion, on a player error, or when setup throws. The error listener
        // returns true, which tells MediaPlayer the error is handled, so the completion listener
        // does not also run.
        stopAudioPreview()
        try {
            mediaPlayer = android.media.MediaPlayer().apply {
                // Reads the file by absolute path; prepare() below runs synchronously on the
                // calling thread before start().
                setDataSource(file.absolutePath)
                setOnCompletionListener { stopAudioPreview(); onDone() }
                setOnErrorListener { _, what, extra ->
                    Toast.makeText(this@MusicActivity, "试听失败（what=$what extra=$extra）", Toast.LENGTH_SHORT).show()
                    stopAudioPreview(); onDone(); true
                }
                prepare()
                start()
            }
            isPlayingPreview = true
            Toast.makeText(this, label, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "试听失败: ${e.message}", Toast.LENGTH_SHORT).show()
            onDone()
        }
    }

    // ---------- 云端音频/分享链接 一键解析 ----------
    /** 解析输入（链接/ID/歌名）：子线程取歌曲信息，成功后下载到本地库。 */
    private fun handleParseCloudMusic() {
        // A blank or whitespace-only query stops here with a toast, before any button is disabled.
        val query = etCloudQuery.text?.toString()?.trim() ?: ""
        if (query.isEmpty()) {
            Toast.makeText(this, "请输入歌曲链接、ID或歌名", Toast.LENGTH_SHORT).show()
            return
        }
        stopAudioPreview()
        btnParseCloud.isEnabled = false
        btnParseCloud.text = "解析中"
        // The old result card stays hidden until finishParsedSong fills it and shows it again.
        layoutCloudResult.visibility = View.GONE

        thread(name = "CloudParseThread") {
            // parseAnySource and, on success, finishParsedSong both run on this worker thread,
            // including the cover fetch; only view updates are posted to the main thread.
            val result = parseAnySource(query)
            result.onSuccess { song ->
                finishParsedSong(song, btnParseCloud, "解析并下载")
            }
            result.onFailure { e ->
                val errMsg = e.message ?: "解析失败"
                runOnUiThread {
                    btnParseCloud.isEnabled = true
                    btnParseCloud.text = "解析并下载"
                    Toast.makeText(this, "获取失败: $errMsg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ---------- 在线试听 ----------
    private fun togglePreviewCloud() {
        // Does nothing until a song has been parsed; a null or empty audioUrl is rejected with a
        // toast before the playing check.
        val song = currentCloudSong ?: return
        val url = song.audioUrl
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, "未获取到该歌曲的音频直链", Toast.LENGTH_SHORT).show()
            return
        }

        // isPlayingPreview becomes true only in onPrepared, so a second press while buffering
        // falls through, releases the buffering player in stopAudioPreview and starts buffering
        // again.
        if (isPlayingPreview) {
            stopAudioPreview()
            return
        }

        stopAudioPreview()
        btnPreviewCloud.text = "缓冲中..."
        try {
            mediaPlayer = android.media.MediaPlayer().apply {
                setDataSource(url)
                // prepareAsync returns at once; the listeners set right after it still get the
                // prepared event, because MediaPlayer delivers events through the looper of the
                // thread that created it, here the main thread.
                prepareAsync()
                setOnPreparedListener {
                    start()
                    isPlayingPreview = true
                    btnPreviewCloud.text = "停止"
                    Toast.makeText(this@MusicActivity, "正在试听: ${song.name}", Toast.LENGTH_SHORT).show()
                }
                setOnCompletionListener {
                    stopAudioPreview()
                }
                setOnErrorListener { _, _, _ ->
                    stopAudioPreview()
                    Toast.makeText(this@MusicActivity, "在线试听失败", Toast.LENGTH_SHORT).show()
                    true
                }
            }
        } catch (e: Exception) {
            stopAudioPreview()
            Toast.makeText(this, "播放异常: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleSendCloudMusic() {
        val song = currentCloudSong ?: return
        val url = song.audioUrl
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, "未获取到有效音频链接", Toast.LENGTH_SHORT).show()
            return
        }

        // 云端 mp3 先下载到本地库，不直接传手环；上传由「上传到手环」完成。
        val fileName = song.singer + " - " + song.name + ".mp3"
        stopAudioPreview()
        Toast.makeText(this, "正在下载到本地...", Toast.LENGTH_SHORT).show()
        // This name has no source tag, unlike the one built in finishParsedSong, and is cleaned by
        // safeFileName inside downloadToLocalThenDecide; e.g. singer "A/B" and name "C" gives "A_B
        // - C.mp3".
        downloadToLocalThenDecide(fileName, url, song.picUrl)
    }

    /** 一键操作：解析并下载到本地库（不直接发送）。 */
    private fun handleParseAndUploadCloudMusic() {
        val query = etCloudQuery.text?.toString()?.trim() ?: ""
        if (query.isEmpty()) {
            Toast.makeText(this, "请输入歌曲链接、ID或歌名", Toast.LENGTH_SHORT).show()
            return
        }
        stopAudioPreview()
        // Both parse buttons stay disabled while parsing. On success they are re-enabled before
        // finishParsedSong runs, and the download step then disables them again through
        // setButtonsEnabled.
        btnParseCloud.isEnabled = false
        btnParseAndUpload.isEnabled = false
        btnParseAndUpload.text = "解析中..."
        tvProgressInfo.text = "正在解析并获取歌曲直链..."
        progressBar.apply {
            setProgress(0)
        }
        thread(name = "CloudParseAndUploadThread") {
            val r = parseAnySource(query)
            if (r.isSuccess) {
                runOnUiThread {
                    btnParseCloud.isEnabled = true
                    btnParseAndUpload.isEnabled = true
                    btnParseAndUpload.text = "一键上传"
                }
                // getOrThrow cannot throw here because isSuccess was checked; the onFailure block
                // below runs only when it was false.
                finishParsedSong(r.getOrThrow(), btnParseCloud, "解析并下载")
            }
            r.onFailure { e ->
                val errMsg = e.message ?: "解析失败"
                runOnUiThread {
                    btnParseCloud.isEnabled = true
                    btnParseAndUpload.isEnabled = true
                    btnParseAndUpload.text = "一键上传"
                    tvProgressInfo.text = "解析失败: $errMsg"
                    Toast.makeText(this, "获取失败: $errMsg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 通用解析入口：识别来源，返回统一 [NetEaseSongInfo] 结果。
     *  网易按解析模式走本地或第三方；其它平台走 [MultiSiteParser]，失败时在错误信息后附上来源状态。 */
    private fun parseAnySource(query: String): Result<NetEaseSongInfo> {
        // Runs on a worker thread. A null from MusicSource.parse becomes a failure carrying the
        // input hint; with preferredSource null the source is chosen from the query alone.
        val hit = MusicSource.parse(query, preferredSource)
            ?: return Result.failure(Exception("请输入歌曲链接、ID 或歌名"))
        // Recorded before parsing because NetEaseSongInfo carries no source, and finishParsedSong
        // needs the label to tag the file name.
        currentCloudSourceLabel = hit.source.label
        // Only the "网易" label goes through parseSongByMode, where the local-parse preference
        // (default true) picks NetEaseLocal.parse or NetEaseParser.parseSong; every other source
        // goes through MultiSiteParser.
        return if (hit.source.label == "网易") {
            parseSongByMode(query)
        } else {
            // Results from other sites are reshaped into NetEaseSongInfo: an empty album becomes
            // "未知专辑" and a null picUrl becomes an empty string.
            MultiSiteParser.resolve(hit)
                .map { s ->
                    NetEaseSongInfo(s.id, s.name, s.singer,
                        s.album.ifEmpty { "未知专辑" }, s.picUrl ?: "", s.duration, s.audioUrl)
                }
                .recoverCatching { e ->
                    val status = MusicSource.statusLine(hit.source)
                    // If the error already mentions "原链路", the message becomes the source status
                    // line alone; otherwise the status is appended on a new line in parentheses,
                    // e.g. "timeout\n（<status>）".
                    val msg = if (e.message?.contains("原链路") == true) status
                              else "${e.message}\n（$status）"
                    throw Exception(msg)
                }
        }
    }

    /** 解析成功后的收尾（子线程）：封面下载 → 回填结果卡片 → 自动下载 mp3 到本地库。 */
    private fun finishParsedSong(song: NetEaseSongInfo, triggerBtn: MaterialButton, triggerText: String) {
        // Runs on the parse worker. The bitmap is fetched once for the card, and coverFromBitmap
        // caches its JPEG under picUrl, so coverFor in the later download thread finds that cache
        // instead of fetching again.
        val bmp = NetEaseParser.loadCoverBitmap(song.picUrl)
        pendingCoverJpeg = coverFromBitmap(song.picUrl, bmp)
        runOnUiThread {
            triggerBtn.isEnabled = true
            triggerBtn.text = triggerText
            currentCloudSong = song
            layoutCloudResult.visibility = View.VISIBLE
            tvCloudSongName.text = song.name
            tvCloudSongArtist.text = "歌手: ${song.singer}"
            tvCloudSongAlbum.text = "专辑: ${song.album} (${song.duration})"
            if (bmp != null) ivSongCover.setImageBitmap(bmp) else ivSongCover.setImageResource(R.drawable.shape_dot_gray)
            // Preview and send are enabled only for a non-empty audioUrl.
            btnPreviewCloud.isEnabled = !song.audioUrl.isNullOrEmpty()
            btnSendCloud.isEnabled = !song.audioUrl.isNullOrEmpty()
            Toast.makeText(this, "解析成功: ${song.name} - ${song.singer}", Toast.LENGTH_SHORT).show()
        }

        // 云端音乐统一下载到本地库（「已下载歌单」可查/压缩/上传/删除）：不在此处发送手环
        val src = song.audioUrl
        if (!src.isNullOrEmpty()) {
            // 按解析来源加前缀标签，如「[网易] 歌手 - 歌名.mp3」；无来源标签时不加
            val tag = currentCloudSourceLabel?.let { "[$it] " } ?: ""
            val fileName = safeFileName("$tag${song.singer} - ${song.name}.mp3")
            downloadToLocalThenDecide(fileName, src, song.picUrl)
        } else runOnUiThread {
            tvProgressInfo.text = "未取到音频直链，无法入库"
            Toast.makeText(this, "未取到音频直链，无法下载入库", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 子线程把音频直链下载到本地库，并同步落封面；下载完不自动发送，而是弹框让用户选择上传/试听/压缩。
     */
    private fun downloadToLocalThenDecide(fileName: String, url: String, picUrl: String?) {
        // Called from the main thread (handleSendCloudMusic) and from a worker (finishParsedSong),
        // so the UI reset is posted rather than done inline.
        runOnUiThread {
            stopAudioPreview()
            setButtonsEnabled(false)
            progressBar.setProgress(0)
            tvProgressInfo.text = "正在下载到本地..."
        }
        thread(name = "CloudDownloadThread") {
            // 子线程下载并压缩封面，随后与 mp3 配对保存
            pendingCoverJpeg = coverFor(picUrl)
            // Same folder rule as musicDir(): the external Music directory, or internal files when
            // that is unavailable.
            val dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: filesDir
            if (!dir.exists()) dir.mkdirs()
            val out = File(dir, safeFileName(fileName))
            // Percent uses Long math, e.g. done 512,000 of all 1,024,000 gives 50. The bar moves
            // on every callback and the text only at multiples of 10; when all is 0 or less no
            // progress is shown at all.
            val total = NetEaseLocal.downloadToFile(url, out) { done, all ->
                if (all > 0) {
                    val pct = ((done * 100) / all).toInt()
                    runOnUiThread {
                        progressBar.setProgress(pct)
                        if (pct == 100 || (pct % 10 == 0)) {
                            tvProgressInfo.text = "下载到本地 $pct%  ($done / $all)"
                        }
                    }
                }
            }
            runOnUiThread {
                setButtonsEnabled(true)
                // Any total above zero counts as success; zero or less is reported as a failed
                // download and nothing else is updated.
                if (total > 0) {
                    localMp3File = out
                    progressBar.setProgress(100)
                    // saveCoverBeside writes whatever pendingCoverJpeg holds at this moment,
                    // normally the cover fetched at the start of this thread.
                    val cover = saveCoverBeside(out)
                    tvProgressInfo.text = "已下载到本地: ${total / 1024} KB（${out.name}）${
                        if (cover != null) " + 封面 ${cover.length() / 1024} KB" else ""}"
                    updateLibraryCount()  // 新入库：刷新「已下载歌单」角标
                    // 落盘即用，不立即发送，弹框让用户决定
                    showLocalFileDialog(out, total)
                } else {
                    tvProgressInfo.text = "下载到本地失败"
                    Toast.makeText(this, "下载失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 落盘入库后的提示：已加入本地库，可上传到手环、试听原文件或压缩。
     */
    fun showLocalFileDialog(out: File, total: Long) {
        // Connection state is read once, only to pick the message; the upload button is offered
        // either way and uploadLibraryFile repeats the check. Listening to the original reopens
        // this dialog after playback.
        val connected = WearMusicComms.isConnected
        val msg = buildString {
            append(out.name).append("\n大小：").append(total / 1024).append(" KB\n位置：")
            append(out.parentFile?.absolutePath).append("\n\n")
            if (connected) {
                append("已加入「已下载歌单」，之后可以随时点开它：\n压缩 / 试听压缩版 / 上传 / 删除。\n上传时会先压缩并给一次试听确认。")
            } else {
                append("已加入「已下载歌单」。手环当前未连接，可以先试听或压缩，等连上再上传。")
            }
        }
        AlertDialog.Builder(this)
            .setTitle("已存入本地歌单")
            .setMessage(msg)
            .setPositiveButton("上传到手环") { _, _ -> uploadLibraryFile(out) }
            .setNegativeButton("试听原文件") { _, _ ->
                playLocalFile(out, "试听：原文件") { showLocalFileDialog(out, total) }
            }
            .setNeutralButton("压缩") { _, _ ->
                compressLibraryFile(out, force = false) { }
            }
            .setCancelable(true).show()
    }

    /** 文件名去除非法字符（\\ / : * ? " < > |），防落盘失败 */
    private fun safeFileName(name: String): String {
        // Each of \ / : * ? " < > | becomes an underscore and the result is trimmed; e.g. "A/B:
        // C?.mp3" becomes "A_B_ C_.mp3". A name that trims to empty is replaced by
        // music_<millis>.mp3.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return if (cleaned.isEmpty()) "music_${System.currentTimeMillis()}.mp3" else cleaned
    }

    // ---------------- 封面压缩 ----------------

    private var pendingCoverJpeg: ByteArray? = null
    /**
     * coverCacheUrl and coverCacheJpeg form a one-entry cache keyed by source URL;
     * pendingCoverJpeg above is the cover attached to the next save or transfer and is written
     * from both worker threads and the main thread.
     */
    private var coverCacheUrl: String? = null
    private var coverCacheJpeg: ByteArray? = null

    /** 把已下载好的原图压成小封面 JPEG（长边≤[maxSide]，质量 80）。失败返回 null。 */
    private fun coverToJpeg(src: Bitmap?, maxSide: Int = 144): ByteArray? {
        if (src == null) return null
        try {
            // The scale is capped at 1 so small images are never enlarged; e.g. 640x480 with
            // maxSide 144 gives min(0.225, 0.3, 1) = 0.225 and 144x108. Each side is kept at least
            // 1 pixel.
            val scale = minOf(maxSide.toFloat() / src.width, maxSide.toFloat() / src.height, 1f)
            val w = (src.width * scale).toInt().coerceAtLeast(1)
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            // When no resize is needed the source bitmap is compressed as it is, and only a bitmap
            // created here is recycled, never the caller's.
            val scaled = if (w == src.width && h == src.height) src else Bitmap.createScaledBitmap(src, w, h, true)
            val bos = java.io.ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            if (scaled != src) scaled.recycle()
            val out = bos.toByteArray()
            android.util.Log.i("MusicActivity", "封面压缩: ${src.width}x${src.height} -> ${w}x${h}, ${out.size} B")
            return out
        } catch (e: Exception) {
            android.util.Log.w("MusicActivity", "封面压缩失败: ${e.message}")
            return null
        }
    }

    /**
     * A URL match returns the cached bytes without compressing bmp, including a cached null from a
     * failed compression; a blank URL or missing bitmap returns null and leaves the cache
     * untouched.
     */
    private fun coverFromBitmap(picUrl: String?, bmp: Bitmap?): ByteArray? {
        if (picUrl.isNullOrBlank() || bmp == null) return null
        if (coverCacheUrl == picUrl) return coverCacheJpeg
        val out = coverToJpeg(bmp, 144)
        coverCacheUrl = picUrl; coverCacheJpeg = out
        return out
    }

    /** 取封面 JPEG（子线程下载原图并压缩）。 */
    private fun coverFor(picUrl: String?): ByteArray? {
        // The cache is checked before any fetch, so after finishParsedSong the same URL costs no
        // second download. Called from worker threads because loadCoverBitmap may fetch the image.
        if (picUrl.isNullOrBlank()) return null
        if (coverCacheUrl == picUrl) return coverCacheJpeg
        val bmp = NetEaseParser.loadCoverBitmap(picUrl)  // 子线程
        return coverFromBitmap(picUrl, bmp)
    }

    // ---------- 多平台来源：Chip 单选 + 当前能力提示 ----------
    private fun setupSourceChips() {
        // The auto chip is added first, then one chip per MusicSource.sources entry in list order;
        // the loop below relies on that order, skipping the auto chip and pairing the remaining
        // children with sources by index.
        val autoId = View.generateViewId()
        val chipAuto = makeSourceChip("自动", autoId).also { cgSourcePlatform.addView(it) }
        MusicSource.sources.forEach { src ->
            cgSourcePlatform.addView(makeSourceChip(src.label, View.generateViewId()))
        }
        chipIds.clear()
        chipIds[chipAuto.id] = null                       // null = 自动识别
        var i = 0
        for (idx in 0 until cgSourcePlatform.childCount) {
            val c = cgSourcePlatform.getChildAt(idx)
            if (c === chipAuto) continue                   // MusicSource.sources 不含「自动」项
            chipIds[c.id] = MusicSource.sources[i]
            i++
        }
        // Checked before the listener is attached, so no callback fires for the initial state;
        // applySourceStatusUi is called directly instead.
        chipAuto.isChecked = true
        cgSourcePlatform.setOnCheckedChangeListener { _, checkedId ->
            val id = checkedId.takeIf { it != View.NO_ID } ?: return@setOnCheckedChangeListener
            // An empty selection returns early above, so preferredSource keeps its last value when
            // no chip is checked.
            preferredSource = chipIds[id]
            applySourceStatusUi()
        }
        applySourceStatusUi()
    }

    private fun makeSourceChip(label: String, id: Int): Chip {
        return Chip(this).apply {
            text = label
            this.id = id
            isCheckable = true
            isCheckedIconVisible = false
            setEnsureMinTouchTargetSize(false)
            chipStartPadding = 8f
            chipEndPadding = 8f
        }
    }

    /** 依当前来源，刷新状态行与「本地解析/Cookie」可用性。 */
    private fun applySourceStatusUi() {
        // With no preferred source the first entry of MusicSource.sources is shown as the default,
        // so that list must not be empty. The switch stays usable in automatic mode and for the
        // "网易" label; the cookie button also needs local parsing on.
        val src = preferredSource ?: MusicSource.sources.first()
        tvSourceStatus.text = if (preferredSource == null)
            "自动识别 · 默认 ${MusicSource.statusLine(src)}" else MusicSource.statusLine(src)
        val netease = (preferredSource == null || preferredSource?.label == "网易")
        swLocalParse.isEnabled = netease
        swLocalParse.alpha = if (netease) 1f else 0.45f
        btnCookie.isEnabled = netease && prefs.getBoolean(KEY_LOCAL_PARSE, true)
        btnCookie.alpha = if (btnCookie.isEnabled) 1f else 0.45f
    }

    // ---------- 本地解析 / Cookie / 本地库 ----------

    /** 按当前开关走对应的网易解析通路（开=本地解析，关=第三方 API；仅网易源用）。 */
    private fun parseSongByMode(query: String) =
        if (prefs.getBoolean(KEY_LOCAL_PARSE, true)) NetEaseLocal.parse(query) else NetEaseParser.parseSong(query)

    /**
     * Reads the stored preference rather than the switch, so the switch listener must save before
     * calling it. Ends with updateLibraryCount, which lists the library folder on the calling
     * thread.
     */
    private fun applyParseModeUi() {
        val local = prefs.getBoolean(KEY_LOCAL_PARSE, true)
        tvParseMode.text = if (local) "当前：本地解析（App 直连网易云）" else "当前：第三方 API（旧代理，可能限流/失效）"
        // Cookie 仅对本地解析生效，第三方通路下置灰
        btnCookie.isEnabled = local
        btnCookie.alpha = if (local) 1f else 0.45f
        val hasCookie = !prefs.getString(KEY_NETEASE_COOKIE, "")!!.isBlank()
        btnCookie.text = when {
            !local -> "Cookie：本地解析才需要"
            hasCookie -> "Cookie：已设置 [OK] "
            else -> "Cookie：未设置（免费曲可用）"
        }
        updateLibraryCount()  // 刷新「已下载歌单」角标
    }

    /** 本地库目录：外部 Music 目录，取不到时用内部 files 目录。首次进入时建好。 */
    private fun musicDir(): File =
        (getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: filesDir).apply { if (!exists()) mkdirs() }

    /** 列出本地库 mp3（不含 .min.mp3 压缩副本），按最近修改倒序。 */
    private fun localMusicFiles(): List<File> =
        musicDir().listFiles { f -> f.isFile && f.name.endsWith(".mp3", true) && !f.name.endsWith(".min.mp3", true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    /** 给定原 mp3，返回它的压缩副本路径 `<name>.min.mp3`（不管是否存在）。 */
    private fun minFileFor(mp3: File): File = File(mp3.parentFile, mp3.nameWithoutExtension + ".min.mp3")

    /** 给定原 mp3，返回它的封面 `<name>.jpg` 路径（不管是否存在）。配对存放，上传时随音频发给手环。 */
    private fun coverFileFor(mp3: File): File = File(mp3.parentFile, mp3.nameWithoutExtension + ".jpg")

    /** 更新「已下载歌单」按钮角标。 */
    internal fun updateLibraryCount() {
        // Counts only originals from localMusicFiles, so compressed copies and covers do not add
        // to the badge.
        val n = localMusicFiles().size
        btnLocalLibrary.text = "已下载歌单 ($n)"
    }

    /** 把封面 JPEG 落到库目录下与 mp3 同名的 .jpg。失败 null。 */
    private fun saveCoverBeside(mp3: File): File? {
        // Null when no cover is pending or the write fails; the mp3 stays in place either way.
        // Example: ".../A - B.mp3" gets "A - B.jpg" in the same folder.
        val bytes = pendingCoverJpeg ?: return null
        return try { coverFileFor(mp3).also { it.writeBytes(bytes) } } catch (e: Exception) {
            android.util.Log.w("MusicActivity", "存封面失败: ${e.message}"); null
        }
    }

    /** 读库里 mp3 配对的封面 bytes；没有返回 null。 */
    private fun loadCoverBeside(mp3: File): ByteArray? =
        try { coverFileFor(mp3).takeIf { it.isFile }?.readBytes() } catch (e: Exception) { null }

    /** 弹出本地库列表：点一首 → 操作面板（压缩/上传/播放/删除）。 */
    private fun showLocalLibrary() {
        // Each row shows name and size, plus the compressed size when a non-empty .min.mp3 exists.
        val files = localMusicFiles()
        if (files.isEmpty()) {
            Toast.makeText(this, "还没有已下载的歌曲。点「解析并下载」，成功后会自动入库。", Toast.LENGTH_LONG).show()
            return
        }
        val labels = files.map { f ->
            val min = minFileFor(f)
            val tag = if (min.isFile && min.length() > 0L) " · 已压缩 ${min.length() / 1024} KB" else ""
            "${f.name}\n${f.length() / 1024} KB$tag"
        }.toTypedArray()
        // dlg is declared before the builder so the item callback can dismiss it; the next dialog
        // is posted to the decor view so it opens after this one has closed.
        lateinit var dlg: AlertDialog
        dlg = AlertDialog.Builder(this)
            .setTitle("点一首歌进行操作（共 ${files.size} 首）")
            .setItems(labels) { _, which ->
                val f = files[which]
                dlg.dismiss()
                // 先关本对话框再开详情
                window.decorView.post { showLocalFileActions(f) }
            }
            .setNeutralButton("刷新") { _, _ ->
                window.decorView.post { showLocalLibrary() }
            }
            .setNegativeButton("关闭", null)
            .create()
        dlg.show()
    }

    /** 单首歌的操作面板：试听 / 压缩 / 上传 / 删除。选中后先关对话框再执行。 */
    internal fun showLocalFileActions(f: File) {
        // A copy counts only when it is a non-empty file. Options are built as label/action pairs
        // so the compressed-preview entry can be left out without shifting the index that setItems
        // reports.
        val min = minFileFor(f)
        val hasMin = min.isFile && min.length() > 0L
        val origKb = f.length() / 1024
        val minKb = if (hasMin) min.length() / 1024 else 0L
        // 选项文字标来源：原文件 / 压缩版（压缩版才是手环上实际播放的音质）
        val optPlay = "试听（原文件 ${origKb} KB）"
        val optPlayMin = "试听压缩版（${minKb} KB）"
        val optCompress = if (hasMin) "重新压缩（当前 ${minKb} KB）" else "压缩到 1 MB 以内（原 $origKb KB）"
        val optUpload = if (hasMin) "上传到手环（压缩版 ${minKb} KB）" else "上传到手环（原 $origKb KB）"
        val optDelete = "删除（含压缩版与封面）"
        val opts = mutableListOf<Pair<String, () -> Unit>>()
        opts += optPlay to { playLocalFile(f, "试听：原文件") { showLocalFileActions(f) } }
        if (hasMin) opts += optPlayMin to { playLocalFile(min, "试听：压缩版 —— 这就是手环上的音质") { showLocalFileActions(f) } }
        // force equals hasMin, so choosing re-compress always rebuilds an existing copy instead of
        // reusing it. Every action except upload and delete comes back to this panel.
        opts += optCompress to { compressLibraryFile(f, force = hasMin) { showLocalFileActions(f) } }
        opts += optUpload to { uploadLibraryFile(f) }
        opts += optDelete to { deleteLibraryFile(f) }
        lateinit var dlg: AlertDialog  // 先声明，供 setItems 回调里关闭自身
        dlg = AlertDialog.Builder(this)
            .setTitle(f.name)
            .setItems(opts.map { it.first }.toTypedArray()) { _, which ->
                dlg.dismiss()
                window.decorView.post { opts[which].second() }
            }
            .setNegativeButton("返回", null)
            .create()
        dlg.show()
    }

    /** 压缩库内一首歌到 [minFileFor]：已有较新压缩版则直接复用（除非 force）；原文件已 ≤1MB 跳过。
     *  [onDone] 在结束（或跳过）后在主线程执行，用于刷新列表/继续上传。 */
    private fun compressLibraryFile(f: File, force: Boolean = false, onDone: () -> Unit) {
        val min = minFileFor(f)
        // Reuse needs a non-empty copy at least as new as the original; if the mp3 is rewritten
        // later, the copy becomes older and is rebuilt.
        if (!force && min.isFile && min.length() > 0L && min.lastModified() >= f.lastModified()) {
            Toast.makeText(this, "已有压缩版：${min.length() / 1024} KB（直接复用，未重新压缩）", Toast.LENGTH_LONG).show()
            onDone(); return
        }
        // The threshold is 1,000,000 bytes while sizes show in 1024-byte KB, so a 990,000-byte
        // file is skipped and reported as 966 KB.
        if (f.length() <= Mp3Compressor.TARGET_BYTES) {
            Toast.makeText(this, "原文件只有 ${f.length() / 1024} KB，已在 1 MB 以内，无需压缩", Toast.LENGTH_LONG).show()
            onDone(); return
        }
        setButtonsEnabled(false)
        tvProgressInfo.text = "正在压缩: ${f.name} ..."
        Toast.makeText(this, "正在压缩 ${f.length() / 1024} KB 的音频，请稍候...", Toast.LENGTH_SHORT).show()
        thread(name = "LibraryCompressThread") {
            var info: Mp3Compressor.Info? = null
            var err: String? = null
            // Any Throwable is caught; success also needs the output file to exist and be
            // non-empty.
            try { info = Mp3Compressor.compress(f, min) } catch (t: Throwable) { err = "${t.javaClass.simpleName}: ${t.message}" }
            val ok = info != null && min.exists() && min.length() > 0L
            runOnUiThread {
                setButtonsEnabled(true)
                if (ok) {
                    // Stamping the copy with the current time keeps it no older than the original
                    // for the reuse check above.
                    min.setLastModified(System.currentTimeMillis())
                    val origKb = f.length() / 1024
                    val outKb = min.length() / 1024
                    tvProgressInfo.text = "压缩完成: ${origKb} KB -> ${outKb} KB（已存 ${min.name}）"
                    // Both dialog buttons call onDone, so a caller that chains an upload continues
                    // to it whether the user picks send or cancel; the whole copy is read on the
                    // main thread for the dialog.
                    showCompressedDialog(f.length().toInt(), min.readBytes(), info!!,
                        onSend = { onDone() },
                        onCancel = { tvProgressInfo.text = "已取消（压缩文件已缓存，可重新压缩）"; onDone() })
                } else {
                    tvProgressInfo.text = "压缩失败"
                    Toast.makeText(this, "压缩失败，请换一首或稍后重试", Toast.LENGTH_LONG).show()
                    onDone()
                }
            }
        }
    }

    /** 上传库内一首到手环。优先用已压缩副本，否则原文件。大文件先压缩（如需）。 */
    internal fun uploadLibraryFile(f: File, skipCompress: Boolean = false) {
        // Nothing is read or compressed while the wearable is offline.
        if (!WearMusicComms.isConnected) {
            Toast.makeText(this, "手环未连接，请先确认手环在线", Toast.LENGTH_SHORT).show()
            return
        }
        val min = minFileFor(f)
        val hasMin = min.isFile && min.length() > 0L
        // 没有压缩版且原文件超过 1 MB：先压缩再传
        if (!hasMin && !skipCompress && f.length() > Mp3Compressor.TARGET_BYTES) {
            // After a successful compression the re-entry finds the copy and goes on to the
            // confirmation dialog below; after a failure there is no copy, and the upload stops.
            compressLibraryFile(f, force = false) { if (min.length() > 0L) uploadLibraryFile(f, skipCompress = false) }
            return
        }
        // Once a non-empty copy exists it is always sent instead of the original, whatever its
        // age.
        val payload = if (hasMin) min else f
        val bytes = try { payload.readBytes() } catch (e: Exception) {
            Toast.makeText(this, "读取本地文件失败", Toast.LENGTH_SHORT).show(); return
        }
        if (bytes.isEmpty()) { Toast.makeText(this, "读取本地文件失败", Toast.LENGTH_SHORT).show(); return }
        // The paired <name>.jpg becomes pendingCoverJpeg so doSendMp3 sends it with the audio;
        // null when no cover file exists.
        pendingCoverJpeg = loadCoverBeside(f)
        // Without a copy, the file gets here only when it is at most 1,000,000 bytes or
        // skipCompress is set, and it is sent with no further prompt.
        if (!hasMin) {
            // 无压缩版（小文件）：直接发
            startTransfer(f.name, bytes)
            return
        }
        // 有压缩版：发送前给一次「试听压缩版」机会，确认音质再发。
        val msg = "${f.name}\n原文件：${f.length() / 1024} KB\n上传内容：压缩版 ${bytes.size / 1024} KB\n\n" +
                "压缩版是**已经生成好的文件** —— 试听和上传都直接用它，不会重新压缩。"
        // Listening to the copy re-enters with skipCompress true, which rebuilds this dialog after
        // playback instead of compressing again.
        AlertDialog.Builder(this)
            .setTitle("准备上传")
            .setMessage(msg)
            .setPositiveButton("上传") { _, _ -> startTransfer(f.name, bytes) }
            .setNegativeButton("试听压缩版") { _, _ ->
                playLocalFile(min, "试听：压缩版 —— 这就是手环上的音质") { uploadLibraryFile(f, skipCompress = true) }
            }
            .setNeutralButton("取消", null)
            .show()
    }

    /** 删除库内一个文件，及其压缩版与配对封面（同名 .min.mp3 / .jpg）。 */
    private fun deleteLibraryFile(f: File) {
        // The copy and cover are deleted first, whatever their state, and their results are
        // ignored; the message and badge refresh depend only on deleting the original.
        val min = minFileFor(f)
        min.delete()
        coverFileFor(f).delete()  // 顺带清配对封面
        if (f.delete()) { Toast.makeText(this, "已删除 ${f.name}（含压缩版与封面）", Toast.LENGTH_SHORT).show(); updateLibraryCount() } else Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
    }

    /** Cookie 设置：查看/修改/清空。VIP/付费曲需要登录态，免费曲可不填。 */
    private fun showCookieDialog() {
        // Prefilled with the stored value; multi-line input lets long values wrap.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(prefs.getString(KEY_NETEASE_COOKIE, "") ?: "")
            hint = "MUSIC_U=xxxx; __csrf=xxxx; ..."
            setPadding(48, 24, 48, 24)
        }
        AlertDialog.Builder(this)
            .setTitle("网易云账号 Cookie（VIP 曲目用）")
            .setMessage(
                "免费曲目不用填。VIP/付费曲目（fee=1）必须带登录态才能取到直链。\n\n" +
                "获取方法：电脑浏览器登录 music.163.com -> 按 F12 -> Network -> 随便点一个请求 -> " +
                "复制请求头里的 Cookie（至少要有 MUSIC_U=... 这一段）。"
            )
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val v = input.text?.toString()?.trim() ?: ""
                // Saving trims the value; a blank result is stored as the empty string and passed
                // to NetEaseLocal as null, the same state the clear button sets. applyParseModeUi
                // then refreshes the cookie label.
                prefs.edit().putString(KEY_NETEASE_COOKIE, v).apply()
                NetEaseLocal.setCookie(v.ifBlank { null })
                applyParseModeUi()
                Toast.makeText(
                    this,
                    if (v.isBlank()) "已清空 Cookie（只能解析免费曲目）" else "已保存 Cookie（长度 ${v.length}），VIP 曲目可解析",
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNeutralButton("清空") { _, _ ->
                prefs.edit().putString(KEY_NETEASE_COOKIE, "").apply()
                NetEaseLocal.setCookie(null)
                applyParseModeUi(); Toast.makeText(this, "已清空 Cookie", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 处理用户选择的音频 ----------
    private fun handleSelectedAudio(uri: Uri) {
        // The shown name comes from OpenableColumns.DISPLAY_NAME when the provider reports it,
        // otherwise local_music.mp3.
        try {
            selectedAudioUri = uri
            var fileName = "local_music.mp3"
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && nameIndex != -1) {
                    fileName = cursor.getString(nameIndex)
                }
            }
            // The whole file is read into memory; a null stream gives an empty array, which keeps
            // both send and preview disabled.
            val inputStream = contentResolver.openInputStream(uri)
            val bytes = inputStream?.readBytes() ?: byteArrayOf()
            inputStream?.close()

            selectedAudioName = fileName
            selectedAudioBytes = bytes
            // 选了新文件：清除上一首的封面
            pendingCoverJpeg = null

            val sizeKb = bytes.size / 1024
            // Ceiling division by 512: 1,000,000 bytes gives 1954 chunks and shows 976 KB.
            val chunks = (bytes.size + 511) / 512
            tvSelectedFile.text = "已选: $fileName\n大小: $sizeKb KB · 预计 $chunks 个互联分片"

            btnSendSelected.isEnabled = bytes.isNotEmpty()
            btnPreviewSelected.isEnabled = bytes.isNotEmpty()
            btnPreviewSelected.strokeColor = getColorStateList(R.color.accent_blue)
            btnPreviewSelected.setTextColor(ContextCompat.getColor(this, R.color.accent_blue))
            Toast.makeText(this, "已加载音频: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "读取文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- 发送分为：内置音频 + 压缩/超限 询问 ----------

    /**
     * 发送内置测试音频：复用统一发送入口（超大会拒绝、大于 1MB 会询问是否压缩）。命名为 test_song.mp3。
     */
    private fun promptSendBuiltinTestAudio() {
        // Unlike a picked file, the test clip ends in promptSendAudio, so the user confirms the
        // wearable is ready before startTransfer.
        try {
            pendingCoverJpeg = null   // 测试音频无封面
            val stream = resources.openRawResource(R.raw.test_song)
            val data = stream.readBytes(); stream.close()
            // 走统一询问入口：超大/大于 1MB 时提示是否压缩。
            prepareForSend("test_song.mp3", data) { n, b -> promptSendAudio(n, b) }
        } catch (e: Exception) {
            Toast.makeText(this, "读取内置测试音频失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /** 发送前统一入口：超大拒传 / 大文件询问（原样发送 vs 压缩 1MB 再发） / 小文件直发。 */
    private fun prepareForSend(fileName: String, bytes: ByteArray, then: (String, ByteArray) -> Unit) {
        // Three bands: above 4,000,000 bytes refused, up to 1,000,000 handed straight to then,
        // anything between asked about or compressed. For 5,000,000 bytes the toast shows 4.8 MB
        // over a 4 MB limit (3.81 printed with no decimals).
        if (bytes.size > Mp3Compressor.UPLOAD_LIMIT_BYTES) {   // 【拒传】超过上限的文件
            val mb = bytes.size / (1024.0 * 1024)
            val limitMb = Mp3Compressor.UPLOAD_LIMIT_BYTES / (1024.0 * 1024)
            Toast.makeText(this, String.format("文件 %.1f MB，超过 %.0f MB 上限，已拒绝上传。换一首或先压缩。", mb, limitMb), Toast.LENGTH_LONG).show()
            return              // 直接拒绝，不进上传链路
        }
        if (bytes.size <= Mp3Compressor.TARGET_BYTES) { then(fileName, bytes); return }
        // 大文件：每首只问一次，询问标记按 fileName 判断。
        if (askedOriginalThisRound != fileName) {
            askedOriginalThisRound = fileName
            // Minutes are bytes / 7900 / 60; 3,000,000 bytes shows 6.3 minutes and a 2.9 MB title.
            val origMin = bytes.size / 7900.0 / 60.0
            val origSize = String.format("%.1f", bytes.size / (1024.0 * 1024))
            android.app.AlertDialog.Builder(this)
                .setTitle("这首歌 $origSize MB")
                .setMessage("原样发送：音质更好，按当前速率约需 ${String.format("%.1f", origMin)} 分钟\n" +
                    "压缩发送：约 1 MB 以内，约 2 分钟传完，音质会降\n\n" +
                    "（手环收文件时要一次性分配同等大小的内存，大文件更容易失败）")
                .setPositiveButton("压缩后发送") { _, _ -> compressThenSend(fileName, bytes, then) }
                .setNegativeButton("原样发送") { _, _ -> then(fileName, bytes) }
                .setNeutralButton("取消", null)
                .show()
            return
        }
        // 之前问过了 → 直接压缩发送
        compressThenSend(fileName, bytes, then)
    }

    /** 已询问过是否压缩的文件名：每首只问一次。null=还没问过 */
    private var askedOriginalThisRound: String? = null

    /** 同一首已压缩的结果，避免重复压缩。 */
    private var cachedCompressKey: String? = null
    /**
     * The three cache fields are written together after a successful compression and keyed by name
     * plus size, so only the latest result is kept.
     */
    private var cachedCompressBytes: ByteArray? = null
    private var cachedCompressInfo: Mp3Compressor.Info? = null

    private fun compressThenSend(fileName: String, bytes: ByteArray, then: (String, ByteArray) -> Unit) {
        // Example key "a.mp3|3000000"; any input with the same name and byte count reuses the
        // cached result.
        val key = "$fileName|${bytes.size}"
        val cachedOut = cachedCompressBytes
        val cachedInfo = cachedCompressInfo
        // A cache hit reopens the result dialog without disabling buttons or touching files.
        if (cachedCompressKey == key && cachedOut != null && cachedInfo != null) {
            tvProgressInfo.text = "使用已压缩结果: ${bytes.size / 1024} KB -> ${cachedOut.size / 1024} KB (${cachedInfo.kbps} kbps)"
            showCompressedDialog(bytes.size, cachedOut, cachedInfo,
                onSend = { then(fileName, cachedOut) },
                onCancel = { tvProgressInfo.text = "已取消发送（压缩结果已缓存，可再次发送）"; Toast.makeText(this, "已取消发送", Toast.LENGTH_SHORT).show() })
            return
        }
        setButtonsEnabled(false)
        val mb = bytes.size / (1024.0 * 1024)
        tvProgressInfo.text = String.format("正在压缩音频（%.1f MB -> 1 MB 以内）...", mb)
        Toast.makeText(this, String.format("音频较大（%.1f MB），正在压缩以便快速传输...", mb), Toast.LENGTH_SHORT).show()
        thread(name = "Mp3CompressThread") {
            // Fixed cache names are overwritten on every compression; the input bytes are written
            // to a file because Mp3Compressor.compress takes files.
            val src = File(cacheDir, "to_send_src.mp3")
            val outFile = File(cacheDir, "to_send_cmp.mp3")
            var outInfo: Mp3Compressor.Info? = null
            var err: String? = null
            try {
                src.writeBytes(bytes)
                outInfo = Mp3Compressor.compress(src, outFile)
            } catch (t: Throwable) { err = "${t.javaClass.simpleName}: ${t.message}" }
            val info = outInfo
            val errMsg = err
            // The output is read on the worker, and success needs both an Info and a non-empty
            // output file.
            val outBytes = if (info != null && outFile.exists() && outFile.length() > 0L) outFile.readBytes() else null
            runOnUiThread {
                if (outBytes != null && info != null) {
                    val origKb = bytes.size / 1024
                    val outKb = outBytes.size / 1024
                    tvProgressInfo.text = "已压缩: ${origKb} KB -> ${outKb} KB (${info.kbps} kbps 单声道 ${String.format("%.0f", info.seconds)} 秒, 耗时 ${info.millis / 1000.0}s)"
                    cachedCompressKey = key
                    cachedCompressBytes = outBytes
                    cachedCompressInfo = info
                    // 音量回测：偏低时告警；未能校验或仍超 1 MB 时提示
                    if (!info.levelOk) {
                        Toast.makeText(this, "警告：压缩后音量偏低（回测比 ${String.format("%.2f", info.rmsRatio)}），请务必先试听", Toast.LENGTH_LONG).show()
                    } else if (!info.levelChecked) {
                        Toast.makeText(this, "注意：本机解码器不支持回测压缩产物，音量未能校验，建议先试听", Toast.LENGTH_LONG).show()
                    } else if (info.overTarget) {
                        Toast.makeText(this, "这首歌较长，已用最低码率压缩后仍超过 1 MB（${outBytes.size / 1024} KB），传输会慢一些", Toast.LENGTH_LONG).show()
                    }
                    // 问「试听压缩结果 / 直接发送 / 取消」—— 让用户先听压缩后的音质再决定
                    showCompressedDialog(bytes.size, outBytes, info,
                        onSend = { setButtonsEnabled(true); then(fileName, outBytes) },
                        onCancel = { setButtonsEnabled(true); progressBar.setProgress(0); tvProgressInfo.text = "已取消发送（压缩结果已缓存，可再次发送）"; Toast.makeText(this, "已取消发送", Toast.LENGTH_SHORT).show() })
                } else {
                    setButtonsEnabled(true)
                    tvProgressInfo.text = "压缩失败: $errMsg"
                    AlertDialog.Builder(this)
                        .setTitle("压缩失败")
                        .setMessage("原因：${errMsg}\n\n原文件 ${bytes.size / 1024} KB。\n可以仍然上传原文件（传输会慢很多），或取消后重试。")
                        .setPositiveButton("仍上传原文件") { _, _ -> then(fileName, bytes) }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }
    }

    // ---------------- 发送前确认 ----------------

    /** 选中文件发送前，弹一次清晰确认提示，再开始传。 */
    internal fun promptSendAudio(fileName: String, bytes: ByteArray) {
        // Any preview is stopped first; "稍后再发" leaves everything else as it was.
        stopAudioPreview()
        val msg = "传输目标音频：$fileName (${bytes.size / 1024} KB)\n\n" +
                "重要提示：\n" +
                "1. 请先点亮手环屏幕；\n" +
                "2. 请确认手环端已打开并保持在前台；\n" +
                "（若手环息屏或未打开前台，手环系统将无法落盘保存音频）"
        AlertDialog.Builder(this)
            .setTitle("准备开始传输")
            .setMessage(msg)
            .setPositiveButton("手环已就绪，立即发送") { _, _ ->
                startTransfer(fileName, bytes)
            }
            .setNegativeButton("稍后再发", null)
            .show()
    }

    // ---------- 开始音频传输 ----------
    private fun startTransfer(fileName: String, bytes: ByteArray) {
        // The connection is checked once here; later failures come back through doSendMp3's
        // completion callback.
        if (!WearMusicComms.isConnected) {
            Toast.makeText(this, "手环未连接，请先点击刷新确认手环在线", Toast.LENGTH_SHORT).show()
            return
        }
        setButtonsEnabled(false)
        progressBar.setProgress(0)
        tvProgressInfo.text = "正在发送: $fileName..."
        // 子线程先探测时长，随包发给手环
        thread(name = "DurationProbe") {
            // The duration is probed on a worker thread, then doSendMp3 is posted to the main
            // thread with the result.
            val dur = Mp3Compressor.durationMs(applicationContext, bytes)
            runOnUiThread { doSendMp3(fileName, bytes, dur) }
        }
    }

    /** 发送 mp3：用带进度回调的通道 [WearMusicComms.sendMp3]，UI 进度条跟随整段传输。 */
    private fun doSendMp3(fileName: String, bytes: ByteArray, durationMs: Long) {
        // pendingCoverJpeg is read now, so the flow that set it last supplies the cover: a library
        // cover, a downloaded cover, or null after a new pick or the built-in clip.
        WearMusicComms.sendMp3(fileName, bytes, pendingCoverJpeg, durationMs,
            { offset, total, speedKBps ->
                val pct = (offset * 100 / total)
                // Example: offset 250,000 of total 1,000,000 gives 25. A negative lastWearBytes
                // means the wearable has not reported yet.
                progressBar.setProgress(pct)
                // 进度行：已发/总数 + 实时 KB/s + 手环回报的已收字节
                val wb = WearMusicComms.lastWearBytes
                val wbLine = if (wb >= 0) " · 手环已收 ${wb / 1024} KB" else " · 手环未回报"
                tvProgressInfo.text = "正在传输: $offset / $total (${pct}%) · ${String.format("%.1f", speedKBps)} KB/s$wbLine"
            },
            { ok, err ->
                setButtonsEnabled(true)   // 传输结束（成功/失败）恢复控件
                // ok with a non-null err means every byte went out but saving was not confirmed;
                // only ok with a null err is added to the history.
                if (ok) {
                    progressBar.setProgress(100)
                    tvProgressInfo.text = if (err == null) "传输成功！$fileName 已存入手环（手环已确认）" else "$fileName 已全部发出，但$err"
                    if (err == null) Toast.makeText(this, "传输完成: $fileName", Toast.LENGTH_LONG).show()
                    else Toast.makeText(this, "手环未确认保存：$err", Toast.LENGTH_LONG).show()
                    // 上传历史只记手环确认保存的
                    if (err == null) addUploadHistory(fileName, bytes.size)
                } else {
                    tvProgressInfo.text = "[X]  传输失败: $err"
                    Toast.makeText(this, "传输失败: $err", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    // ---------- 简单传输历史本地持久化逻辑 ----------
    private fun loadUploadHistory() {
        // History is a JSON array string in music_history, newest first; an empty or unreadable
        // array shows the empty message, and missing fields default to "音频", 0 and an empty time.
        val prefs = getSharedPreferences("music_history", MODE_PRIVATE)
        val jsonStr = prefs.getString("history", "[]") ?: "[]"
        try {
            val array = JSONArray(jsonStr)
            if (array.length() == 0) {
                tvUploadHistory.text = "暂无上传记录"
                return
            }
            val sb = StringBuilder()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val name = obj.optString("name", "音频")
                val size = obj.optInt("size", 0) / 1024
                val time = obj.optString("time", "")
                sb.append("")
                    .append(name).append(" (").append(size).append(" KB)\n")
                    .append("   时间: ").append(time).append("\n\n")
            }
            tvUploadHistory.text = sb.toString().trimEnd()
        } catch (e: Exception) {
            tvUploadHistory.text = "暂无上传记录"
        }
    }

    private fun addUploadHistory(name: String, sizeBytes: Int) {
        val prefs = getSharedPreferences("music_history", MODE_PRIVATE)
        val jsonStr = prefs.getString("history", "[]") ?: "[]"
        try {
            val array = JSONArray(jsonStr)
            // Time is stored as MM-dd HH:mm with no year.
            val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
            val timeStr = sdf.format(java.util.Date())
            
            val newObj = JSONObject().apply {
                put("name", name)
                put("size", sizeBytes)
                put("time", timeStr)
            }
            
            val newArray = JSONArray()
            newArray.put(newObj)
            
            // 新记录在前，再接上旧记录的前 20 条
            val maxLen = Math.min(array.length(), 20)
            // The new entry plus at most 20 older ones are kept, so the list holds at most 21
            // records; any JSON error drops the new record without a message.
            for (i in 0 until maxLen) {
                newArray.put(array.getJSONObject(i))
            }
            prefs.edit().putString("history", newArray.toString()).apply()
            loadUploadHistory()
        } catch (e: Exception) {}
    }

    private fun clearUploadHistory() {
        val prefs = getSharedPreferences("music_history", MODE_PRIVATE)
        // With the key removed, loadUploadHistory falls back to "[]".
        prefs.edit().remove("history").apply()
        tvUploadHistory.text = "暂无上传记录"
        Toast.makeText(this, "上传历史已清空", Toast.LENGTH_SHORT).show()
    }

    // ---------- 工具函数 ----------
    internal fun setButtonsEnabled(enabled: Boolean) {
        // Called with false while work runs and true afterwards; the picked-file send button also
        // needs bytes and the cloud send button a non-null audioUrl, and isInitialized guards the
        // cloud buttons.
        btnSendTestMp3.isEnabled = enabled
        btnPickFile.isEnabled = enabled
        btnSendSelected.isEnabled = enabled && selectedAudioBytes != null
        if (::btnParseCloud.isInitialized) btnParseCloud.isEnabled = enabled
        if (::btnParseAndUpload.isInitialized) btnParseAndUpload.isEnabled = enabled
        if (::btnSendCloud.isInitialized) btnSendCloud.isEnabled = enabled && currentCloudSong?.audioUrl != null
    }

    private fun checkAndRequestPermissions() {
        // Only permissions not yet granted are requested, with request code 1001; nothing is asked
        // when all are granted.
        val required = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (required.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, required.toTypedArray(), 1001)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the preview player and detaches the service listener before clearing the bridge
        // host.
        stopAudioPreview()
        WearMusicComms.unregisterServiceListener()
        if (LibraryBridge.host == this) LibraryBridge.host = null
    }

    private companion object {
        /**
         * Keys in the music_helper preferences; NETEASE_PACKAGE is the package whose launch intent
         * claimVinylMembership looks up.
         */
        const val KEY_LOCAL_PARSE = "local_parse"
        const val KEY_NETEASE_COOKIE = "netease_cookie"
        const val NETEASE_PACKAGE = "com.netease.cloudmusic"
        /**
         * Copied verbatim to the clipboard by claimVinylMembership; the dollar signs are escaped
         * so Kotlin does not read them as string templates.
         */
        val VIP_CLAIM_TEXT = "\$INVITE_TOKEN\$【復淛整段文案并咑閞「网易云音乐」，领免费会员】 黑胶邀请官 送你网易云音乐黑胶会员卡，领取享20+会员权益。https://163cn.tv/INVITE_CODE"
    }
}
