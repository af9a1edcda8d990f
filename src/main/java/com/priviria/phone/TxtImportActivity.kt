package com.priviria.phone

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/** TXT 导入页：读取选中的文本文件（UTF-8），预览后存为一条笔记。 */
class TxtImportActivity : AppCompatActivity() {

    private var content: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_txt_import)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = "导入 TXT"
        toolbar.setNavigationOnClickListener { Anim.back(this) }

        val etTitle = findViewById<EditText>(R.id.etTitle)
        val tvFileInfo = findViewById<TextView>(R.id.tvFileInfo)
        val tvPreview = findViewById<TextView>(R.id.tvPreview)
        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.isEnabled = false

        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>("uri")
        if (uri == null) {
            Toast.makeText(this, "未选择文件", Toast.LENGTH_SHORT).show()
            Anim.back(this)
            return
        }
        val fileName = displayName(uri)
        // A title typed on the edit page wins; otherwise the file name without ".txt".
        etTitle.setText(intent.getStringExtra("title")?.ifBlank { null }
            ?: fileName.removeSuffix(".txt").removeSuffix(".TXT").ifBlank { "导入文本" })
        tvFileInfo.text = "正在读取：$fileName"

        Thread {
            val text = runCatching {
                contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    .toString(Charsets.UTF_8).removePrefix("\uFEFF")
            }.getOrNull()
            runOnUiThread {
                if (text == null) {
                    tvFileInfo.text = "读取失败：$fileName"
                    return@runOnUiThread
                }
                content = text
                tvFileInfo.text = "$fileName · ${text.length} 字"
                tvPreview.text = if (text.length > 3000) text.take(3000) + "\n……" else text
                btnSave.isEnabled = text.isNotBlank()
            }
        }.start()

        btnSave.setOnClickListener {
            val text = content ?: return@setOnClickListener
            val store = LocalStore(this)
            val cat = (intent.getStringExtra("categoryId") ?: "").ifEmpty {
                store.getCategories("note").firstOrNull { it.fixed }?.id ?: store.getCategories("note").first().id
            }
            store.addItem("note", cat, etTitle.text.toString().ifBlank { "未命名笔记" }, text)
            Toast.makeText(this, "笔记已保存", Toast.LENGTH_SHORT).show()
            Anim.back(this)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { Anim.back(this) }

    private fun displayName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "文本文件"
}
