/*
 * Holds one song's details as strings, where only audioUrl may be null.
 */
package com.priviria.phone.music

data class NetEaseSongInfo(
    val id: String,
    val name: String,
    val singer: String,
    val album: String,
    val picUrl: String,
    val duration: String,
    val audioUrl: String?
)
