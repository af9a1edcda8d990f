/*
 * Shows one stored item, chosen by the "type" and "id" extras, and lets the user edit, push or
 * delete it. Images are shown as a downsampled bitmap that can be tapped to zoom, and notes are
 * shown as an editable title and body. The save, send and delete handlers all read the mutable
 * item field. Save writes to LocalStore and then swaps item for a copy with a recomputed hash and
 * the accumulated old hashes, so a later push or delete in the same session uses the edited state.
 * A status listener is registered in onResume and cleared in onPause, and any exception during
 * setup shows a toast and leaves the screen.
 */
package com.priviria.phone

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/** 条目详情/编辑页：图片预览（可点放大）、名称/内容可编辑，保存、推送、删除 */
class DetailActivity : AppCompatActivity() {

    private lateinit var store: LocalStore
    /**
     * Null until onCreate finds the item; each button handler returns early while it is null.
     */
    private var item: LocalStore.Item? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_detail)
            store = LocalStore(this)

            val type = intent.getStringExtra("type") ?: "image"
            val id = intent.getStringExtra("id") ?: ""
            // The lookup only searches the list for the given type, which defaults to "image" when
            // the extra is missing.
            val found = store.getItems(type).firstOrNull { it.id == id }
            if (found == null) {
                Toast.makeText(this, "未找到该条目（可能已被删除）", Toast.LENGTH_SHORT).show()
                Anim.back(this)
                return
            }
            item = found

            val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar.title = found.name
            toolbar.setNavigationOnClickListener { Anim.back(this) }

        val cardImage: View = findViewById(R.id.cardImage)
        val cardNote: View = findViewById(R.id.cardNote)
        val img: ImageView = findViewById(R.id.image)
        val etTitle: EditText = findViewById(R.id.etTitle)
        val etContent: EditText = findViewById(R.id.etContent)
        val etImageName: EditText = findViewById(R.id.etImageName)

        if (found.kind == "image") {
            cardImage.visibility = View.VISIBLE
            cardNote.visibility = View.GONE
            etImageName.visibility = View.VISIBLE
            etImageName.setText(found.name)
            // Malformed Base64 is caught here and becomes null, which leads to the branch that
            // hides the image view.
            val bytes = runCatching { Base64.decode(found.content, Base64.NO_WRAP) }.getOrNull()
            val bmp = bytes?.let { safeDecode(it) }
            if (bmp != null) {
                img.setImageBitmap(bmp)
                // 淡入动画
                img.alpha = 0f
                img.animate().alpha(1f).setDuration(320).start()
                img.setOnClickListener { showZoom(bmp) }
                findViewById<View>(R.id.imgHint).setOnClickListener { showZoom(bmp) }
            } else {
                img.visibility = View.GONE
                findViewById<View>(R.id.imgHint).setOnClickListener {
                    Toast.makeText(this, "图片数据无效", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            cardImage.visibility = View.GONE
            cardNote.visibility = View.VISIBLE
            etImageName.visibility = View.GONE
            etTitle.setText(found.name)
            etContent.setText(found.content)
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val it = item ?: return@setOnClickListener
            // The store keeps the replaced hash in prevHashes; the in-memory copy does the same.
            val prev = (it.prevHashes + it.hash).filter { h -> h.isNotEmpty() }.distinct()
            if (it.kind == "note") {
                val newName = etTitle.text.toString().ifBlank { "未命名笔记" }
                val newContent = etContent.text.toString()
                store.updateItemNote(it.id, newName, newContent)
                // The category name is part of the hash input, so it has to be resolved the same
                // way as in the delete handler, falling back to "未分类" when the category id is not
                // found.
                val catName = store.getCategories("note").firstOrNull { c -> c.id == it.categoryId }?.name ?: "未分类"
                item = it.copy(
                    name = newName, content = newContent,
                    hash = LocalStore.hashOf("note", newName, catName, newContent),
                    prevHashes = prev,
                )
                toolbar.title = newName
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
            } else {
                val newName = etImageName.text.toString().ifBlank { "图片" }
                // Saving an image only renames it, so the hash below reuses the existing content.
                store.renameItem("image", it.id, newName)
                val catName = store.getCategories("image").firstOrNull { c -> c.id == it.categoryId }?.name ?: "未分类"
                item = it.copy(
                    name = newName,
                    hash = LocalStore.hashOf("image", newName, catName, it.content),
                    prevHashes = prev,
                )
                toolbar.title = newName
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            val it = item ?: return@setOnClickListener
            // The result callback touches the UI only through runOnUiThread.
            WearComms.sendItemToWatch(it) { ok ->
                runOnUiThread { Toast.makeText(this, if (ok) "已推送到手表" else "推送失败：未连接手表", Toast.LENGTH_SHORT).show() }
            }
        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            val it = item ?: return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle("删除").setMessage("确定删除「${it.name}」？删除后会同步到手表。")
                .setPositiveButton("删除") { _, _ ->
                    store.deleteItem(it.kind, it.id)
                    val catName = store.getCategories(it.kind).firstOrNull { c -> c.id == it.categoryId }?.name ?: "未分类"
                    // Prefers the stored hash and recomputes it only when it is empty. The
                    // category is looked up after deleteItem, so this relies on the category still
                    // existing.
                    val hash = if (it.hash.isNotEmpty()) it.hash else LocalStore.hashOf(it.kind, it.name, catName, it.content)
                    WearComms.deleteOnWatch(it.kind, listOf(hash), listOf(it.name)) { ok ->
                        runOnUiThread { Toast.makeText(this, if (ok) "已删除并通知手表" else "已在本地删除，但未连接到手表", Toast.LENGTH_SHORT).show() }
                    }
                    // Leaves right away without waiting for the watch; the outcome toast is posted
                    // later through runOnUiThread.
                    Anim.back(this)
                }.setNegativeButton("取消", null).show()
        }

        } catch (e: Throwable) {
            // 任何异常都不闪退：提示后返回
            Toast.makeText(this, "打开失败：${e.javaClass.simpleName}: ${e.message}", Toast.LENGTH_LONG).show()
            Anim.back(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // 只对「手表已收到」及失败类状态弹短提示，其余状态忽略
        WearComms.setOnStatus { s ->
            if (s.contains("手表已收到") || s.contains("接收失败") || s.contains("发送失败") || s.contains("未连接手表")) {
                runOnUiThread { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
            }
        }
    }
    /**
     * Clearing the listener stops a paused screen from receiving status updates.
     */
    override fun onPause() { super.onPause(); WearComms.setOnStatus(null) }
    override fun onDestroy() { super.onDestroy() }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { Anim.back(this) }

    /** 安全解码图片，避免对超大图内存溢出而闪退 */
    private fun safeDecode(bytes: ByteArray): android.graphics.Bitmap? = try {
        // 先取尺寸，按需采样（最大边 ~1080）
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Doubles the sample size until both sides fit within 1080. For example, 4000x3000 goes
        // from 1 to 2 to 4, giving 1000x750. If the bounds decode fails, outWidth is -1, the loop
        // does not run and the decode below returns null.
        while (opts.outWidth / sample > 1080 || opts.outHeight / sample > 1080) sample *= 2
        val o2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2)
    } catch (e: Throwable) { null }

    /** 全屏放大查看层，点击关闭 */
    private fun showZoom(bmp: android.graphics.Bitmap) {
        val dialog = AlertDialog.Builder(this).create()
        val iv = ImageView(this)
        iv.setImageBitmap(bmp)
        iv.adjustViewBounds = true
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.setPadding(24, 24, 24, 24)
        iv.setOnClickListener { dialog.dismiss() }
        dialog.setView(iv)
        dialog.show()
        // The window exists only after show(), so the full-screen size is applied afterwards.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
