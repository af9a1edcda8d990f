package com.priviria.phone

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.xiaomi.xms.wearable.FakeWatch
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Notes and images: new note, .txt import, launcher list, detail page, and the LocalStore rules. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { LocalStore(app) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.tx(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun detail(type: String, id: String) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent(app, DetailActivity::class.java).putExtra("type", type).putExtra("id", id)).setup().get()
    private fun txt(name: String, text: String?) = File(app.cacheDir, name).apply { if (text != null) writeText(text) else delete() }
    private fun import(intent: Intent): TxtImportActivity {
        val a = Robolectric.buildActivity(TxtImportActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 5000
        while (a.tx(R.id.tvFileInfo).startsWith("正在读取") && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        return a
    }
    private fun json() = JSONObject(FakeWatch.lastReceived()!!)

    @Before fun setUp() { FakeWatch.reset(); WearComms.curNode = null; WearComms.init(app) }

    @Test fun editSavesNote() {
        WearComms.curNode = FakeWatch.node()
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        a.type(R.id.etName, "购物"); a.type(R.id.etContent, "牛奶"); a.click(R.id.btnSave)
        val n = store.getItems("note").single()
        assertEquals(listOf("__default__", "购物", "牛奶", LocalStore.hashOf("note", "购物", "未分类", "牛奶")),
            listOf(n.categoryId, n.name, n.content, n.hash))
        assertEquals("笔记已保存", toast()); assertTrue(a.isFinishing)
        assertTrue(FakeWatch.received.isEmpty())   // a new note is only stored, not pushed
    }

    @Test fun editRefusesBlankContentAndNamesUntitled() {
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        a.type(R.id.etContent, "  "); a.click(R.id.btnSave)
        assertEquals("内容不能为空", toast()); assertTrue(store.getItems("note").isEmpty()); assertFalse(a.isFinishing)
        a.type(R.id.etContent, "正文"); a.click(R.id.btnSave)
        assertEquals("未命名笔记", store.getItems("note").single().name)
    }

    @Test fun txtImportFromEditSavesNote() {
        val cat = store.addCategory("note", "读书")
        val edit = Robolectric.buildActivity(EditActivity::class.java,
            Intent(app, EditActivity::class.java).putExtra("categoryId", cat.id)).setup().get()
        edit.type(R.id.etName, "摘抄"); edit.click(R.id.btnImportTxt)
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(txt("a.txt", "\uFEFF第一行\n第二行"))))
        val started = shadowOf(edit).nextStartedActivity
        assertEquals(TxtImportActivity::class.java.name, started.component!!.className)
        val a = import(started)
        assertEquals(listOf("摘抄", "a.txt · 7 字", "第一行\n第二行"), listOf(a.tx(R.id.etTitle), a.tx(R.id.tvFileInfo), a.tx(R.id.tvPreview)))
        a.click(R.id.btnSave)
        val n = store.getItems("note").single()
        assertEquals(listOf(cat.id, "摘抄", "第一行\n第二行"), listOf(n.categoryId, n.name, n.content))
        assertEquals("笔记已保存", toast()); assertTrue(a.isFinishing)
    }

    @Test fun txtImportErrors() {
        val missing = import(Intent().putExtra("uri", Uri.fromFile(txt("gone.txt", null))))
        assertEquals("读取失败：gone.txt", missing.tx(R.id.tvFileInfo))
        assertFalse(missing.findViewById<View>(R.id.btnSave).isEnabled)
        val empty = import(Intent().putExtra("uri", Uri.fromFile(txt("空白.txt", " \n"))))
        assertEquals("空白", empty.tx(R.id.etTitle))           // no title given: file name without .txt
        assertFalse(empty.findViewById<View>(R.id.btnSave).isEnabled)
        val none = Robolectric.buildActivity(TxtImportActivity::class.java).setup().get()
        assertEquals("未选择文件", toast()); assertTrue(none.isFinishing)
        assertTrue(store.getItems("note").isEmpty())
    }

    @Test fun launcherListsItemsAndOpensDetail() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = ctl.get().findViewById<LinearLayout>(R.id.itemList)
        assertEquals("还没有笔记或图片", (list.getChildAt(0) as TextView).text)
        store.addItem("note", "__default__", "笔记一", "x")
        val img = store.addItem("image", "__default__", "图一", "AAAA")
        ctl.pause().resume()
        assertEquals(listOf("[笔记] 笔记一", "[图片] 图一"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        list.getChildAt(1).performClick()
        val i = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(listOf(DetailActivity::class.java.name, "image", img.id),
            listOf(i.component!!.className, i.getStringExtra("type"), i.getStringExtra("id")))
    }

    @Test fun detailEditsPushesAndDeletes() {
        val old = store.addItem("note", "__default__", "旧题", "正文")
        WearComms.curNode = FakeWatch.node()
        val a = detail("note", old.id)
        assertEquals(listOf("旧题", "正文"), listOf(a.tx(R.id.etTitle), a.tx(R.id.etContent)))
        a.type(R.id.etTitle, "新题"); a.click(R.id.btnSave)
        val saved = store.getItems("note").single()
        assertEquals(LocalStore.hashOf("note", "新题", "未分类", "正文"), saved.hash)
        assertEquals(listOf(old.hash), saved.prevHashes)
        a.click(R.id.btnSend)
        val push = json()   // the watch is told which old version the pushed one replaces
        assertEquals(listOf("item", "新题", saved.hash, old.hash),
            listOf(push.getString("t"), push.getString("name"), push.getString("hash"), push.getJSONArray("prev").optString(0)))
        assertEquals("已推送到手表", toast()); assertTrue(store.getItems("note").single().prevHashes.isEmpty())
        a.click(R.id.btnDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        val del = json()
        assertEquals(listOf("delete", "note", saved.hash, "新题"), listOf(del.getString("t"), del.getString("kind"),
            del.getJSONArray("hashes").getString(0), del.getJSONArray("names").getString(0)))
        assertTrue(store.getItems("note").isEmpty()); assertEquals("已删除并通知手表", toast()); assertTrue(a.isFinishing)
    }

    @Test fun detailImageRenameAndErrorPaths() {
        assertTrue(detail("note", "nope").isFinishing); assertEquals("未找到该条目（可能已被删除）", toast())
        val img = store.addItem("image", "__default__", "图", "@@not base64@@")
        val a = detail("image", img.id)
        assertEquals(View.GONE, a.findViewById<View>(R.id.image).visibility)
        a.click(R.id.imgHint); assertEquals("图片数据无效", toast())
        a.type(R.id.etImageName, "新图"); a.click(R.id.btnSave)
        a.click(R.id.btnSend); assertEquals("推送失败：未连接手表", toast())
        WearComms.curNode = FakeWatch.node(); a.click(R.id.btnSend)
        assertEquals(listOf(LocalStore.hashOf("image", "新图", "未分类", img.content), img.hash),
            json().let { listOf(it.getString("hash"), it.getJSONArray("prev").optString(0)) })
        WearComms.curNode = null; a.click(R.id.btnDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals("已在本地删除，但未连接到手表", toast()); assertTrue(store.getItems("image").isEmpty())
    }

    @Test fun hashesAndDedup() {
        // 32-bit FNV-1a over the UTF-8 bytes (masked, so CJK bytes do not sign-extend), 8 hex digits
        assertEquals("bcdb1d29", LocalStore.hashOf("note", "标题", "未分类", "正文"))
        assertEquals(5, setOf(LocalStore.hashOf("note", "a", "b", "c"), LocalStore.hashOf("image", "a", "b", "c"),
            LocalStore.hashOf("note", "x", "b", "c"), LocalStore.hashOf("note", "a", "x", "c"), LocalStore.hashOf("note", "a", "b", "x")).size)
        val cat = store.addCategory("note", "工作")
        val a = store.addItem("note", "__default__", "题", "文")
        assertNull(store.addItemIfNew("note", cat.id, "别的", "别的", a.hash))            // same hash: refused
        val moved = store.addItemIfNew("note", cat.id, "题", "文", "h2")!!                // same title+text: moved
        assertEquals(listOf(a.id, cat.id, "h2"), listOf(moved.id, moved.categoryId, moved.hash))
        store.addItemIfNew("note", cat.id, "新", "新", "")                                // no hash, new text: added
        store.addItem("image", "__default__", "题", "文")                                  // images are kept apart
        assertEquals(2, store.getItems("note").size); assertEquals(1, store.getItems("image").size)
        store.deleteByHash("note", ""); assertEquals(2, store.getItems("note").size)
        store.deleteByHash("note", "h2"); assertEquals(listOf("新"), store.getItems("note").map { it.name })
    }

    @Test fun categoryRules() {
        assertEquals(listOf(LocalStore.Category("__default__", "未分类", 0, true)), store.getCategories("note"))
        val a = store.addCategory("note", "A"); val b = store.addCategory("note", "B")
        store.reorderCategories("note", listOf(b.id, a.id))    // the one left out goes after the given ones
        assertEquals(listOf("B" to 0, "A" to 1, "未分类" to 2), store.getCategories("note").map { it.name to it.order })
        store.mergeCategories("note", listOf("未分类" to 5, "C" to 1))   // update by name, add new, renumber
        assertEquals(listOf("B" to 0, "A" to 1, "C" to 2, "未分类" to 3), store.getCategories("note").map { it.name to it.order })
        val n = store.addItem("note", a.id, "题", "文")
        store.updateItemNote(n.id, "题", "文2"); store.renameCategory("note", a.id, "甲")
        val r = store.getItems("note").single()
        assertEquals(LocalStore.hashOf("note", "题", "甲", "文2"), r.hash)
        assertEquals(listOf(n.hash, LocalStore.hashOf("note", "题", "A", "文2")), r.prevHashes)
        store.deleteCategory("note", a.id); store.deleteCategory("note", "__default__")
        assertEquals(listOf("B", "C", "未分类"), store.getCategories("note").map { it.name })
        val moved = store.getItems("note").single()   // rehashed under 未分类, the old hash kept
        assertEquals(listOf("__default__", LocalStore.hashOf("note", "题", "未分类", "文2"), r.hash), listOf(moved.categoryId, moved.hash, moved.prevHashes.last()))
        assertEquals(listOf(moved.hash to "题"), store.deleteCategoryWithItems("note", "__default__"))
        assertTrue(store.getItems("note").isEmpty()); assertEquals(3, store.getCategories("note").size)
    }
}
