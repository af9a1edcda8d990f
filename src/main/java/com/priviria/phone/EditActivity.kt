/*
 * Creates a new note from the typed title and body, or hands a picked file to TxtImportActivity
 * together with the preset category and the current title. Saving requires non-blank content,
 * stores the note in the preset category or a fallback category, and closes the screen.
 */
package com.priviria.phone

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/** 新建笔记页（可从 txt 导入） */
class EditActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    private lateinit var etContent: EditText
    @Suppress("DEPRECATION")
    override fun onBackPressed() { Anim.back(this) }

    /**
     * The launcher is registered as a property initializer so that it exists before the activity
     * starts. Its callback reads etName, which onCreate assigns before any pick can be launched.
     */
    private val pickTxt = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // 进入 TXT 导入页
        Anim.go(this, Intent(this, TxtImportActivity::class.java)
            .putExtra("uri", uri)
            .putExtra("categoryId", intent.getStringExtra("categoryId") ?: "")
            .putExtra("title", etName.text.toString())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        val store = LocalStore(this)
        val presetCat = intent.getStringExtra("categoryId") ?: ""

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = "新建笔记"
        toolbar.setNavigationOnClickListener { Anim.back(this) }

        etName = findViewById(R.id.etName)
        etContent = findViewById(R.id.etContent)

        findViewById<Button>(R.id.btnImportTxt).setOnClickListener {
            pickTxt.launch("*/*")
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val name = etName.text.toString().ifBlank { "未命名笔记" }
            val content = etContent.text.toString()
            if (content.isBlank()) {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Category fallback order is the "categoryId" extra, then the first fixed note
            // category, then the first note category. first() throws if there are no note
            // categories at all.
            val cat = presetCat.ifEmpty {
                store.getCategories("note").firstOrNull { it.fixed }?.id ?: store.getCategories("note").first().id
            }
            // Hashing and syncing are left to LocalStore; this screen only supplies the kind,
            // category, name and content.
            store.addItem("note", cat, name, content)
            Toast.makeText(this, "笔记已保存", Toast.LENGTH_SHORT).show()
            Anim.back(this)
        }
    }
}
