/*
 * Converts an audio file into a 24 kHz mono CBR MP3. Android's MediaExtractor and MediaCodec
 * decode it to mono 16-bit blocks, and jump3r's LAME encoder encodes them. compress drives the
 * work: probeSource reads the sample rate and duration, chooseKbps picks a bitrate, decodeRms
 * measures the source level, and encode writes dst. The output is then measured again, which may
 * lead to one re-encode without the 16-bit shift and one more encode a step lower when still over
 * target. decodeStream serves both level measurement and encoding through its block callback. Each
 * encode builds its own jump3r modules, so calls share no state beyond these constants.
 */
package com.priviria.phone.music

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.Encoder
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.VbrMode
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 把音频用 Android 硬解码(MediaCodec) 解成 mono 16-bit，再用纯 Java LAME(jump3r) 重编成
 * [OUT_RATE] 单声道 CBR MP3。按目标体积和时长选 kbps，并对产物做电平回测。
 */
object Mp3Compressor {
    private const val TAG = "Mp3Compressor"
    /** 输出采样率。 */
    const val OUT_RATE = 24000
    /** 默认目标体积 1MB。 */
    const val TARGET_BYTES = 1_000_000L
    /** 上传体积上限 4MB。 */
    const val UPLOAD_LIMIT_BYTES = 4_000_000L
    /** 最低 kbps。 */
    const val MIN_KBPS = 16
    /**
     * The only bitrates chooseKbps and the step-down may pick; chooseKbps clamps to MIN_KBPS, so 8
     * is never returned from it.
     */
    private val VALID_KBPS = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64)

    /**
     * 电平合理下限：产物有效块均方根 / 源 ≥ 这个才算电平正常；低于它会不左移重编一次，
     * 结果记进 Info，不阻断压缩。
     */
    private const val LEVEL_MIN_RATIO = 0.2

    /** 压缩结果及元数据。 */
    data class Info(
        val out: File,            // 写到的 mp3 文件
        val bytes: Long,
        val kbps: Int,
        val seconds: Double,
        val srcBytes: Long,
        val millis: Long,
        val overTarget: Boolean,  // bytes > target
        val levelOk: Boolean,     // 未测电平，或产物 RMS / 源 RMS ≥ LEVEL_MIN_RATIO
        val rmsRatio: Double,     // 产物 RMS / 源 RMS（记日志用）
        val shift16: Boolean,     // 实际喂 LAME 是否左移 16 位
        val levelChecked: Boolean,// 电平是否真测过
    )

    /** 音频时长(ms)，0 失败。 */
    fun durationMs(ctx: Context, bytes: ByteArray): Long = runCatching {
        /**
         * MediaMetadataRetriever reads from a path, so the bytes go to a uniquely named cache file
         * that is always deleted; any exception yields 0.
         */
        val f = File(ctx.cacheDir, "dur_probe_${System.nanoTime()}.mp3")
        try {
            f.writeBytes(bytes)
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(f.absolutePath)
                // A missing or non-numeric duration also gives 0.
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally { runCatching { mmr.release() } }
        } finally { runCatching { f.delete() } }
    }.getOrDefault(0L)

    /** 选不超过理想码率的最大档，限在 [MIN_KBPS]..最高档；时长过短取最高档。 */
    fun chooseKbps(seconds: Double, target: Long = TARGET_BYTES): Int {
        // An unknown duration arrives here as 0.0 from probeSource, so it also gets the top step,
        // 64.
        if (seconds <= 0.5) return VALID_KBPS.last()
        // For example, 1,000,000 bytes over 300 s gives 26.67, truncated to 26, so the largest
        // step not above it is 24. Over 600 s it gives 13, then step 8, then the clamp raises it
        // to 16.
        val idealKbps = (target * 8.0 / seconds / 1000.0).toInt()
        val floor = VALID_KBPS.first()
        return (VALID_KBPS.lastOrNull { it <= idealKbps }
            ?.let { if (idealKbps < floor) floor else it }
            ?: floor).coerceIn(MIN_KBPS, VALID_KBPS.last())
    }

    /** 源本来就 ≤ 目标 → true。 */
    fun alreadySmallEnough(src: File, target: Long = TARGET_BYTES): Boolean = src.length() <= target

    /**
     * 把 [src] 编成 MP3 写 [dst]：按 [target] 选 kbps 编码；产物电平偏低时不左移 16 位重编一次；
     * 结果仍超标且高于下限时再降一档重编。
     */
    fun compress(src: File, dst: File, target: Long = TARGET_BYTES): Info {
        val t0 = System.currentTimeMillis()
        // Throws IllegalArgumentException out of compress when the file has no audio track.
        val probe = probeSource(src)
        val seconds = probe.seconds
        val kbps = chooseKbps(seconds, target)
        // 源电平基线：有效块 RMS。失败不影响压缩。
        val srcRms = runCatching { decodeRms(src) }.getOrElse {
            Log.w(TAG, "源电平回测不可用（忽略，不影响压缩）: ${it.javaClass.simpleName}: ${it.message}")
            -1.0
        }
        // The first pass always feeds samples shifted into the high 16 bits of the int input.
        var shift16 = true
        var bytes = encode(src, dst, probe.rate, kbps, shift16)
        var levelRatio = 1.0
        var levelChecked = false
        // 产物电平回测，仅在源电平可用时才判。
        if (srcRms > 1.0) {
            val dstRms = runCatching { decodeRms(dst) }.getOrElse {
                Log.w(TAG, "产物电平回测不可用（忽略，不影响压缩）: ${it.javaClass.simpleName}: ${it.message}")
                -1.0
            }
            if (dstRms >= 0.0) {
                levelChecked = true
                levelRatio = dstRms / srcRms
                // Example: source RMS 3000 and output RMS 500 give 0.167, which is below 0.2, so
                // an unshifted encode is tried beside dst.
                if (levelRatio < LEVEL_MIN_RATIO) {
                    Log.w(TAG, "电平偏低 ratio=$levelRatio，换标度重编一次")
                    // 不左移 16 位重编，并重新回测
                    val retry = File(dst.path + ".retry")
                    val retryBytes = encode(src, retry, probe.rate, kbps, false)
                    // The retry replaces dst only when it measures louder; otherwise the first
                    // pass, its ratio and its shift are kept.
                    val retryRatio = runCatching { decodeRms(retry) }.getOrDefault(-1.0) / srcRms
                    if (retryRatio > levelRatio && retry.renameTo(dst)) {
                        bytes = retryBytes; levelRatio = retryRatio; shift16 = false
                    } else retry.delete()
                }
            }
        }
        // Unchecked output counts as OK, so a failed measurement never flags a level problem.
        val levelOk = !levelChecked || levelRatio >= LEVEL_MIN_RATIO
        Log.i(TAG, "压缩完成: ${src.length()} -> $bytes B, $kbps kbps, ${"%.0f".format(seconds)}s, " +
            "levelChecked=$levelChecked ratio=${"%.2f".format(levelRatio)} shift16=$shift16")
        // Only one step down is tried. kbps above 16 guarantees a lower step of at least 16. The
        // result may still exceed target, which overTarget reports, and the level is not
        // re-measured, so rmsRatio comes from the earlier pass.
        if (bytes > target && kbps > MIN_KBPS) {
            // 超标：降一档重编
            val lowerKbps = VALID_KBPS.filter { it < kbps }.maxOrNull() ?: MIN_KBPS
            // Reuses the shift choice of the kept pass so the lower-bitrate file has the same
            // scaling.
            val lowerBytes = encode(src, dst, probe.rate, lowerKbps, shift16)
            return Info(dst, lowerBytes, lowerKbps, seconds, src.length(), System.currentTimeMillis() - t0,
                overTarget = lowerBytes > target, levelOk = levelOk, rmsRatio = levelRatio,
                shift16 = shift16, levelChecked = levelChecked)
        }
        return Info(dst, bytes, kbps, seconds, src.length(), System.currentTimeMillis() - t0,
            overTarget = bytes > target, levelOk = levelOk, rmsRatio = levelRatio,
            shift16 = shift16, levelChecked = levelChecked)
    }

    private class SourceProbe(val rate: Int, val seconds: Double)

    private fun probeSource(src: File): SourceProbe {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(src.absolutePath)
            val fmt = firstAudioFormat(ex)
                ?: throw IllegalArgumentException("不是音频文件：${src.name}")
            // A missing sample rate falls back to 44100, and a missing or non-positive duration
            // becomes 0.0 seconds.
            val rate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            val durationUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
            return SourceProbe(rate, if (durationUs > 0) durationUs / 1_000_000.0 else 0.0)
        } finally { ex.release() }
    }

    /** 第一个 audio/ 音轨的格式，没有则 null。 */
    private fun firstAudioFormat(ex: MediaExtractor): MediaFormat? {
        val count = ex.trackCount
        for (i in 0 until count) {
            val fmt = ex.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME)
            // The first track whose MIME starts with audio/ wins; later audio tracks are ignored.
            if (mime != null && mime.startsWith("audio/")) return fmt
        }
        return null
    }

    /**
     * 硬解码 → mono 16-bit，边出边喂 [onBlock]（start..start+count 为有效 mono 样本）。多声道取均值。
     * 返回**有效块 RMS**（仅计峰值超过阈值的块）：电平回测用。
     *
     * 资源：解码器/提取器不论成败都 finally 释放。
     */
    private fun decodeStream(src: File, onBlock: (ShortArray, Int, Int, Int) -> Unit): Double {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(src.absolutePath)
            // Repeats the firstAudioFormat scan because the track index is also needed for
            // selectTrack.
            var trackIndex = -1;var format: MediaFormat? = null
            for (i in 0 until ex.trackCount) { val ff = ex.getTrackFormat(i); val m = ff.getString(MediaFormat.KEY_MIME)
                if (m != null && m.startsWith("audio/")) { format = ff; trackIndex = i; break } }
            val f2 = format ?: throw IllegalArgumentException("不是音频文件：${src.name}")
            ex.selectTrack(trackIndex)
            val mime = f2.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(f2, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var sampleRate = if (f2.containsKey(MediaFormat.KEY_SAMPLE_RATE)) f2.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            // These are defaults only; an output-format change below replaces them, and
            // channelCount drives the downmix.
            var channelCount = if (f2.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            var inputDone = false;var done = false
            var mono = ShortArray(0)
            var sumSq = 0.0;var voiced = 0L
            while (!done) {
                if (!inputDone) {
                    // Each loop pass queues at most one input sample and drains at most one output
                    // buffer, waiting up to 10 ms for each.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)!!
                        val sz = ex.readSampleData(inBuf, 0)
                        // A negative size means the extractor is exhausted, so an empty
                        // end-of-stream buffer is queued and input stops.
                        if (sz < 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { codec.queueInputBuffer(inIdx, 0, sz, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    outIdx >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIdx)!!
                        if (bufferInfo.size > 0) {
                            outBuf.position(bufferInfo.offset)
                            outBuf.limit(bufferInfo.offset + bufferInfo.size)
                            // Assumes the decoder outputs 16-bit little-endian interleaved PCM.
                            val shortBuf = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            // For example, 4096 shorts in stereo give 2048 frames; maxOf guards
                            // against a zero channel count.
                            val frames = shortBuf.remaining() / maxOf(1, channelCount)
                            // The mono buffer only grows and is reused across blocks.
                            if (mono.size < frames) mono = ShortArray(frames)
                            var blockMax = 0
                            for (k in 0 until frames) {
                                var sum = 0
                                for (ch in 0 until channelCount) sum += shortBuf.get(k * channelCount + ch)
                                // Summing in Int avoids overflow for any channel count here, and
                                // integer division truncates the average toward zero.
                                mono[k] = (sum / channelCount).toShort()
                                val av = abs(mono[k].toInt()); if (av > blockMax) blockMax = av
                            }
                            // Only blocks whose peak exceeds 8 add to the RMS, so silent stretches
                            // do not drag the level down. A block peaking at 5 is skipped, while
                            // one peaking at 9 counts all its frames.
                            if (blockMax > 8) {
                                for (k in 0 until frames) { val v = mono[k].toDouble(); sumSq += v * v }
                                voiced += frames
                            }
                            // The callback receives the reused array, so it must consume or copy
                            // the samples before the next block overwrites them.
                            onBlock(mono, 0, frames, sampleRate)
                        }
                        codec.releaseOutputBuffer(outIdx, false)
                        // Decoding ends only when an output buffer carries the end-of-stream flag,
                        // not when input runs out.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
                    }
                    else -> { /* 无可用，下轮再拉 */ }
                }
            }
            // The RMS is taken over voiced frames only, and is 0.0 when nothing passed the peak
            // threshold.
            return if (voiced > 0) sqrt(sumSq / voiced.toDouble()) else 0.0
        } finally {
            // Stop and release failures are swallowed so the extractor is still released.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            ex.release()
        }
    }

    /** 电平回测用：只取有效块 RMS。 */
    private fun decodeRms(src: File): Double = decodeStream(src) { _, _, _, _ -> }

    /**
         * 用 jump3r 把 [src] 编成 [OUT_RATE] 单声道 CBR [kbps] MP3 写入 [dst]；[shift16] 为 true 时
         * 样本左移 16 位再喂 lame_encode_buffer_int。返回 [dst] 的字节数。
         */
        private fun encode(src: File, dst: File, sampleRateHz: Int, kbps: Int, shift16: Boolean): Long {
        // A fresh module graph per call keeps the shifted and unshifted encodes independent.
        val lame = Lame()
        val gainAnalysis = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3Tag = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val mpgLib = MPGLib()
        val mpgInterface = Interface()
        val common = Common()
        // jump3r 的各模块需手动互相接线
        lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib)
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag)
        id3Tag.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro)
        // The encoder must exist before quantizePvt is wired, because it takes the encoder's psy
        // module.
        if (lame.enc == null) lame.enc = Encoder()
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePvt)
        vbrTag.setModules(lame, bitStream, version)
        mpgLib.setModules(mpgInterface, common)
        mpgInterface.setModules(vbrTag, common)
        val gfc: LameGlobalFlags = lame.lame_init()
        gfc.num_channels = 1
        gfc.out_samplerate = OUT_RATE
        gfc.brate = kbps
        gfc.mode = MPEGMode.MONO
        gfc.quality = 5
        // No VBR header is written, since the output is constant bitrate.
        gfc.bWriteVbrTag = false
        gfc.VBR = VbrMode.vbr_off
        id3Tag.id3tag_init(gfc)
        // LAME is set up on the first decoded block, at the rate the decoder reports (the
        // container's rate only when no block comes), and resamples it to OUT_RATE.
        var ready = false
        fun initLame(rate: Int) {
            if (ready) return
            gfc.in_samplerate = rate
            val rc = lame.lame_init_params(gfc)
            if (rc != 0) throw IllegalStateException("LAME 初始化失败 rc=$rc")
            ready = true
        }

        // dst is truncated and rewritten on every call, so a retry replaces the previous attempt.
        val out = BufferedOutputStream(FileOutputStream(dst), 64 * 1024)
        val mp3buf = ByteArray(64 * 1024)
        // 9216 samples per channel are buffered before each LAME call.
        val bufN = 4608 * 2
        val left = IntArray(bufN);val right = IntArray(bufN)
        var lp = 0
        try {
            // 边解码边按块喂 LAME 写 dst，块满即编码；左右声道喂同一份 mono 样本。
            decodeStream(src) { mono, start, count, rate ->
                initLame(rate)
                var i = start;val endIdx = start + count
                while (i < endIdx) {
                    val room = bufN - lp
                    val n = minOf(room, endIdx - i)
                    // With the shift, a sample of 1000 becomes 65,536,000. The right channel
                    // copies the left one, and MONO mode encodes a single channel.
                    for (k in 0 until n) { val s = mono[i + k].toInt();left[lp + k] = if (shift16) s shl 16 else s;right[lp + k] = left[lp + k] }
                    lp += n;i += n
                    if (lp == bufN) {
                        // A negative return aborts the encode, and the exception propagates out of
                        // decodeStream and compress.
                        val r = lame.lame_encode_buffer_int(gfc, left, right, bufN, mp3buf, 0, mp3buf.size)
                        if (r < 0) throw IllegalStateException("LAME 编码失败 rc=$r")
                        out.write(mp3buf, 0, r);lp = 0
                    }
                }
            }
            initLame(sampleRateHz)
            // Encodes the partial final buffer; a non-positive result is simply not written.
            if (lp > 0) {
                val r = lame.lame_encode_buffer_int(gfc, left, right, lp, mp3buf, 0, mp3buf.size)
                if (r > 0) out.write(mp3buf, 0, r)
            }
            // Flushes the frames LAME still holds internally; skipping this would cut off the end
            // of the audio.
            val tail = lame.lame_encode_flush(gfc, mp3buf, 0, mp3buf.size)
            if (tail > 0) out.write(mp3buf, 0, tail)
        } finally {
            // Close and lame_close errors are swallowed so an earlier exception is not masked.
            runCatching { out.flush();out.close() }
            runCatching { lame.lame_close(gfc) }
        }
        // The size is read back from disk after the stream is closed.
        return dst.length()
    }
}
