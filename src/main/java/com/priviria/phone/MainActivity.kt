package com.priviria.phone

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.priviria.phone.music.MusicActivity

/** 启动页：功能入口 + 本地笔记/图片列表。 */
class MainActivity : AppCompatActivity() {

    private lateinit var itemList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        itemList = findViewById(R.id.itemList)
        findViewById<MaterialButton>(R.id.btnHub).setOnClickListener {
            Anim.go(this, Intent(this, HubActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnMusic).setOnClickListener {
            Anim.go(this, Intent(this, MusicActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnNewNote).setOnClickListener {
            Anim.go(this, Intent(this, EditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        itemList.removeAllViews()
        val store = LocalStore(this)
        val items = store.getItems("note") + store.getItems("image")
        if (items.isEmpty()) {
            itemList.addView(row("还没有笔记或图片"))
            return
        }
        items.forEach { item ->
            val label = (if (item.kind == "image") "[图片] " else "[笔记] ") + item.name
            itemList.addView(row(label).apply {
                setOnClickListener {
                    Anim.go(this@MainActivity, Intent(this@MainActivity, DetailActivity::class.java)
                        .putExtra("type", item.kind)
                        .putExtra("id", item.id))
                }
            })
        }
    }

    private fun row(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        maxLines = 1
        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_main))
        setPadding(32, 28, 32, 28)
    }
}
