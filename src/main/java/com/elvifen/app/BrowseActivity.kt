package com.elvifen.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * A screen that walks a catalog one level per activity instance. Category lists lead to stream
 * lists, and series lead to episodes. Each deeper level starts a new BrowseActivity with mode, id
 * and title extras, while stream and episode rows start PlayerActivity.
 */
class BrowseActivity : Activity() {
    private lateinit var account: Account
    /**
     * Chooses both the request that load sends and what each row does when tapped. It is
     * "live_cats" when the intent carries no mode extra.
     */
    private var mode: String = ""
    /**
     * Holds a category id in the live, vod and series modes, and a series id in "episodes" mode.
     * When it is empty, cat adds no category filter, so the request covers every category.
     */
    private var id: String = ""
    private lateinit var list: ListView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var search: EditText
    private lateinit var adapter: BaseAdapter
    /**
     * Every item from the last load. The background thread never touches this list; it is only
     * replaced on the UI thread, so filtering can rebuild shown from it at any time.
     */
    private val all = ArrayList<Item>()
    /**
     * The filtered subset that backs the adapter and the click listener. It is only changed inside
     * filter.
     */
    private val shown = ArrayList<Item>()

    /**
     * Each row carries its own click action, which captures the ids and names it needs when the
     * row is built during load.
     */
    private class Item(val title: String, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a current account the activity finishes and returns before any view exists. In
        // that case load never runs and the lateinit views stay unset.
        account = Store.current(this) ?: run {
            finish()
            return
        }
        mode = intent.getStringExtra("mode") ?: "live_cats"
        id = intent.getStringExtra("id") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val pad = Ui.dp(this, 20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.background()
            setPadding(pad, pad, pad, pad)
        }
        root.addView(Ui.text(this, title, 22f, true), Ui.lp(Ui.MATCH, Ui.WRAP))
        search = Ui.field(this, "🔍 Search").apply {
            addTextChangedListener(object : TextWatcher {
                // Every edit re-runs filter on the full text, so the list follows the query as it
                // is typed.
                override fun afterTextChanged(s: Editable?) = filter(s?.toString().orEmpty())
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
        }
        root.addView(search, Ui.lp(Ui.MATCH, Ui.WRAP).apply { topMargin = Ui.dp(this@BrowseActivity, 10); bottomMargin = Ui.dp(this@BrowseActivity, 10) })
        progress = ProgressBar(this)
        root.addView(progress, Ui.lp(Ui.WRAP, Ui.WRAP))
        status = Ui.text(this, "", 15f).apply { visibility = View.GONE }
        root.addView(status, Ui.lp(Ui.WRAP, Ui.WRAP))
        adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = shown[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled row is reused only if it is a TextView. Otherwise a new padded
                // TextView is created.
                val view = convertView as? TextView ?: Ui.text(this@BrowseActivity, "", 18f).apply {
                    val p = Ui.dp(this@BrowseActivity, 14)
                    setPadding(p, p, p, p)
                }
                view.text = shown[position].title
                return view
            }
        }
        list = ListView(this).apply {
            selector = Ui.rounded(this@BrowseActivity, 0x66FFFFFF, 0, 0)
            isFastScrollEnabled = true
            adapter = this@BrowseActivity.adapter
            // The position indexes shown, not all, so a tap runs the action of the row the user
            // sees in the filtered list.
            setOnItemClickListener { _, _, i, _ -> shown[i].action() }
        }
        // A zero height with weight 1 lets the list take the space left below the title, search
        // field, progress bar and status.
        root.addView(list, Ui.lp(Ui.MATCH, 0, 1f))
        setContentView(root)
        load()
    }

    /**
     * A blank query, spaces included, restores all items. Any other query is trimmed and matched
     * case-insensitively as a substring, so "news" keeps "World NEWS HD". The adapter is notified
     * afterwards because it reads shown directly.
     */
    private fun filter(q: String) {
        shown.clear(); shown.addAll(if (q.isBlank()) all else all.filter { it.title.contains(q.trim(), true) }); adapter.notifyDataSetChanged()
    }

    /**
     * Pushes the next level as a new activity, so Back returns to this list with its query intact.
     */
    private fun open(next: String, nextId: String, nextTitle: String) {
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("mode", next).putExtra("id", nextId).putExtra("title", nextTitle))
    }

    /**
     * The live flag is true only for rows built in "live" mode; movie and episode rows pass false.
     */
    private fun play(url: String, title: String, live: Boolean) {
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", url).putExtra("title", title).putExtra("live", live))
    }

    /**
     * For example, an id of "12" yields "&category_id=12". An empty id yields "", which requests
     * streams from all categories.
     */
    private fun cat() = if (id.isEmpty()) "" else "&category_id=$id"

    /**
     * A response that is not a JSON array throws here. The exception is caught in load and shown
     * as an error.
     */
    private fun array(action: String, extra: String = ""): JSONArray = JSONArray(Net.get(account.api(action, extra)))

    /**
     * The network request and JSON parsing run on a plain background thread, building into a local
     * list. Only the finished list crosses to the UI thread through runOnUiThread.
     */
    private fun load() {
        Thread {
            val items = ArrayList<Item>(); var err: String? = null
            try {
                when (mode) {
                    "live_cats", "vod_cats", "series_cats" -> {
                        val action =
                            if (mode == "live_cats") "get_live_categories" else if (mode == "vod_cats") "get_vod_categories" else "get_series_categories"
                        val next =
                            if (mode == "live_cats") "live" else if (mode == "vod_cats") "vod" else "series"
                        // The first row opens the next level with an empty id, which makes cat
                        // send no category filter.
                        items.add(Item("★  ALL") { open(next, "", "ALL") })
                        val a = array(action)
                        for (i in 0 until a.length()) a.getJSONObject(i).let {
                            // The s helper returns "" for a missing, null or empty field, so a row
                            // with no name still appears, with a blank title.
                            val n = it.s("category_name")
                            val cid = it.s("category_id")
                            items.add(Item(n) {
                                open(next, cid, n)
                            })
                        }
                    }

                    "live" -> {
                        val a = array("get_live_streams", cat())
                        for (i in 0 until a.length()) a.getJSONObject(i).let {
                            val n = it.s("name")
                            val sid = it.s("stream_id")
                            items.add(Item(n) {
                                play(
                                    account.live(sid),
                                    n,
                                    true
                                )
                            })
                        }
                    }

                    "vod" -> {
                        val a = array("get_vod_streams", cat())
                        for (i in 0 until a.length()) a.getJSONObject(i).let {
                            val n = it.s("name")
                            val sid = it.s("stream_id")
                            // When the extension is missing or empty it becomes "mp4" before the
                            // movie address is built.
                            val ext = it.s("container_extension", "mp4")
                            items.add(Item(n) {
                                play(
                                    account.movie(
                                        sid,
                                        ext
                                    ), n, false
                                )
                            })
                        }
                    }

                    "series" -> {
                        // Series rows do not play anything. They open an "episodes" level keyed by
                        // the series id.
                        val a = array("get_series", cat())
                        for (i in 0 until a.length()) a.getJSONObject(i).let {
                            val n = it.s("name")
                            val sid = it.s("series_id")
                            items.add(Item(n) {
                                open(
                                    "episodes",
                                    sid,
                                    n
                                )
                            })
                        }
                    }

                    "episodes" -> {
                        val obj =
                            JSONObject(Net.get(account.api("get_series_info", "&series_id=$id")))
                        val eps = obj.optJSONObject("episodes")
                        // Episodes come either as an object keyed by season number or as an array of seasons
                        if (eps != null) for (key in eps.keys().asSequence().toList()
                            .sortedBy { it.toIntOrNull() ?: 0 }) {
                            // A season entry that is not an array is skipped without failing the
                            // load.
                            val arr = eps.optJSONArray(key) ?: continue; addEpisodes(
                            arr,
                            key,
                            items
                        )
                        } else obj.optJSONArray("episodes")?.let {
                            // In the array form there are no keys, so each season's number is its
                            // position plus one. Entries that are not arrays are skipped.
                            for (i in 0 until it.length()) it.optJSONArray(i)
                                ?.let { a -> addEpisodes(a, (i + 1).toString(), items) }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, network or parsing, discards the partial items (such as "ALL"),
                // so an error leaves the list empty.
                err = e.message ?: "Error"; items.clear()
            }
            // The progress bar is hidden in every case. The new items replace the old ones and are
            // filtered with whatever the user typed while loading.
            runOnUiThread {
                // The list is always replaced and refiltered with the query already typed, even on
                // error, so stale items never remain.
                progress.visibility = View.GONE; all.clear(); all.addAll(items); filter(search.text.toString())
                // The status line shows the error text, or "No content" when the load succeeded
                // but returned nothing. A toast appears only for an error. On success the list
                // takes focus instead.
                if (err != null || items.isEmpty()) {
                    status.text = if (err != null) "⚠ $err" else "No content"
                    status.visibility = View.VISIBLE; err?.let {
                    Toast.makeText(
                        this,
                        it,
                        Toast.LENGTH_LONG
                    ).show()
                }
                } else list.requestFocus()
            }
        }.start()
    }

    /**
     * Builds the row title from the episode's own season and number, falling back to the season
     * key and to position plus one. For example, {"episode_num":"3","title":"Pilot"} under key "1"
     * becomes "S1 E3   •   Pilot".
     */
    private fun addEpisodes(arr: JSONArray, season: String, items: ArrayList<Item>) {
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped. The fallback number still counts
            // them, so later episodes keep their positions.
            val e = arr.optJSONObject(i) ?: continue
            val title = "S${e.s("season", season)} E${
                e.s(
                    "episode_num",
                    (i + 1).toString()
                )
            }   •   ${e.s("title")}"
            val eid = e.s("id")
            // As for movies, a missing extension becomes "mp4" before account.episode builds the
            // address.
            val ext = e.s("container_extension", "mp4")
            items.add(Item(title) {
                play(
                    account.episode(
                        eid,
                        ext
                    ), title, false
                )
            })
        }
    }
}
