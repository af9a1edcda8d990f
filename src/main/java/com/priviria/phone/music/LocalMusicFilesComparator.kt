/*
 * Files that are missing report 0 from lastModified, so they sort after all existing files.
 */
package com.priviria.phone.music

import java.io.File

// Orders files by last-modified time, newest first.
internal class LocalMusicFilesComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
