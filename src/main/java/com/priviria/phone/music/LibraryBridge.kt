/*
 * Exposes the music activity's library operations as nullable function values through one mutable
 * holder, so other code can call them without keeping an activity reference.
 */
package com.priviria.phone.music

import java.io.File

/**
 * 把列表 / 播放 / 压缩 / 上传 / 删除 回调到 [host]（MusicActivity）。这里返回的都是引用 host 实现的
 * lambda；若 host 为空则返回 null。
 */
object LibraryBridge {
    var host: MusicActivity? = null

    /**
     * Each read builds a fresh lambda bound to the host at that moment, so a lambda kept after
     * host changes still calls the earlier activity.
     */
    val listFiles: (() -> List<File>)?
        get() = host?.let { h -> { h.libListFiles() } }

    val minFileOf: ((File) -> File?)?
        get() = host?.let { h -> { f -> h.libMinFileOf(f) } }

    val play: ((File, String) -> Unit)?
        get() = host?.let { h -> { mp3, hint -> h.libPlay(mp3, hint) } }

    val compress: ((File) -> Unit)?
        get() = host?.let { h -> { mp3 -> h.libCompress(mp3) } }

    val upload: ((File) -> Unit)?
        get() = host?.let { h -> { mp3 -> h.libUpload(mp3) } }

    val delete: ((File) -> Unit)?
        get() = host?.let { h -> { mp3 -> h.libDelete(mp3) } }
}
