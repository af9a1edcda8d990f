/*
 * Shows the local song list in a RecyclerView. Rows come from LibraryBridge.listFiles and are
 * reloaded on create, on resume, and shortly after a compress or delete. Tapping a row expands a
 * button panel, and expandedPos keeps at most one row expanded. Each button calls the matching
 * nullable LibraryBridge function. When a function is unset, the list is empty or the button does
 * nothing, and the buttons are disabled while LibraryBridge.host is null.
 */
package com.priviria.phone.music

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.priviria.phone.R
import java.io.File

/**
 * 音乐库：列出本地的歌，点一行展开操作按钮（试听 / 压缩 / 上传 / 删除）。
 *
 * 列表与各项操作由 [LibraryBridge] 提供。
 */
class LibraryActivity : AppCompatActivity() {

    private lateinit var rvSongs: RecyclerView
    private lateinit var tvLibCount: TextView
    private lateinit var tvLibEmpty: TextView
    private val adapter = SongAdapter()
    /**
     * Replaced as a whole on every refresh; the adapter reads it directly for count and binding.
     */
    private var items: List<File> = emptyList()
    /**
     * Stores an adapter position, or -1 for none; after a refresh that moves rows, it can point at
     * a different song.
     */
    private var expandedPos = -1   // 同一时间只展开一个

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        rvSongs = findViewById(R.id.rvSongs)
        tvLibCount = findViewById(R.id.tvLibCount)
        tvLibEmpty = findViewById(R.id.tvLibEmpty)

        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }

        rvSongs.layoutManager = LinearLayoutManager(this)
        rvSongs.adapter = adapter
        rvSongs.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.list_item_in)
        refresh()
    }

    private fun refresh() {
        // An unset listFiles gives an empty list, which shows the empty-state text.
        items = LibraryBridge.listFiles?.invoke() ?: emptyList()
        // The whole list is swapped at once, so a full rebind is used instead of item-level
        // changes.
        adapter.notifyDataSetChanged()
        tvLibCount.text = "共 ${items.size} 首"
        tvLibEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Replays the list entry animation on every refresh, including the one in onResume.
        rvSongs.scheduleLayoutAnimation()
    }

    // 压缩 / 删除后稍等片刻再刷新列表
    private fun postRefreshDelayed() {
        // Runs after 600 ms on the list's own view, giving the compress or delete call time to
        // change the files before the list is reread.
        rvSongs.postDelayed({ refresh() }, 600)
    }

    // 回到本页时刷新（歌单可能变了）
    override fun onResume() {
        super.onResume()
        // On first launch this runs right after the refresh in onCreate, so the list is loaded
        // twice.
        refresh()
    }

    inner class SongAdapter : RecyclerView.Adapter<SongAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvSongName)
            val meta: TextView = v.findViewById(R.id.tvSongMeta)
            val actions: View = v.findViewById(R.id.layoutActions)
            val btnPlay: MaterialButton = v.findViewById(R.id.btnPlay)
            val btnCompress: MaterialButton = v.findViewById(R.id.btnCompress)
            val btnUpload: MaterialButton = v.findViewById(R.id.btnUpload)
            val btnDelete: MaterialButton = v.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val f = items[position]
            holder.name.text = f.nameWithoutExtension
            val min = LibraryBridge.minFileOf?.invoke(f)   // 压缩版文件（可能不存在）
            val origKb = f.length() / 1024
            // Sizes use whole kilobytes, rounded down: 1500 bytes shows as 1 KB. A value of -1
            // means there is no compressed file, and the meta line then shows only the original
            // size.
            val compKb = if (min != null && min.exists()) min.length() / 1024 else -1L
            holder.meta.text = if (compKb >= 0) "${origKb} KB · 压缩版 ${compKb} KB" else "${origKb} KB"

            val expanded = position == expandedPos
            // The animation only plays when the panel goes from hidden to visible, so rebinding an
            // already expanded row does not replay it.
            if (expanded && holder.actions.visibility != View.VISIBLE) {
                // 新展开的按钮面板渐显滑入
                holder.actions.visibility = View.VISIBLE
                holder.actions.startAnimation(
                    AnimationUtils.loadAnimation(holder.itemView.context, R.anim.item_in)
                )
            } else if (!expanded) {
                holder.actions.visibility = View.GONE
            }

            holder.itemView.setOnClickListener {
                // Reads the holder's current position instead of the captured one, because
                // recycled holders keep this listener after rows move.
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val previous = expandedPos
                // Tapping row 5 while row 2 is open sets 5 and refreshes both rows. Tapping 5
                // again sets -1 and refreshes only row 5.
                expandedPos = if (expandedPos == pos) -1 else pos
                notifyItemChanged(pos)
                // 收起之前展开的那一行
                if (previous != -1 && previous != pos) notifyItemChanged(previous)
            }

            // host 未设置时禁用操作按钮
            val ready = LibraryBridge.host != null
            holder.btnPlay.isEnabled = ready
            holder.btnCompress.isEnabled = ready
            holder.btnUpload.isEnabled = ready
            holder.btnDelete.isEnabled = ready

            holder.btnPlay.setOnClickListener {
                LibraryBridge.play?.invoke(f, f.nameWithoutExtension)
            }
            holder.btnCompress.setOnClickListener {
                LibraryBridge.compress?.invoke(f)
                postRefreshDelayed()
            }
            holder.btnUpload.setOnClickListener {
                LibraryBridge.upload?.invoke(f)
                // Leaves the library right after starting the upload.
                finish()
            }
            holder.btnDelete.setOnClickListener {
                LibraryBridge.delete?.invoke(f)
                // Collapses the expanded row, because positions shift once the deleted row
                // disappears.
                expandedPos = -1
                postRefreshDelayed()
            }
        }
    }
}
