/*
 * Shows a logo above a scrolling container that holds either the menu for the current account or
 * the sign-in form with the saved accounts. Each screen empties that one container and refills it.
 * Login first checks that no field is blank. It then asks the panel on a worker thread whether the
 * credentials pass. Back on the UI thread it saves the account and shows the menu, or it shows the
 * error as a toast. Each menu button starts BrowseActivity with a mode string and a title as
 * extras.
 */
package com.elvifen.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject

/**
 * The launcher: the menu when an account is current, else the sign-in form with the saved
 * accounts.
 */
class MainActivity : Activity() {
    /**
     * Both screens clear and refill this container, which sits inside the ScrollView below the
     * logo.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = Ui.dp(this, 20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.background()
            setPadding(pad, pad, pad, pad)
        }
        root.addView(ImageView(this).apply { setImageResource(R.drawable.logo) }, Ui.lp(Ui.dp(this, 96), Ui.dp(this, 96)))
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(content) }, Ui.lp(Ui.MATCH, 0, 1f))
        setContentView(root)
        // The screen is chosen from Store on every creation, so with a current account the menu
        // opens directly.
        if (Store.current(this) != null) showMenu() else showLogin()
    }

    /**
     * Every child gets the same layout params and a 10 dp gap above it.
     */
    private fun add(v: View) = content.addView(v, Ui.lp(Ui.MATCH, Ui.WRAP).apply { topMargin = Ui.dp(this@MainActivity, 10) })

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun showMenu() {
        content.removeAllViews()
        add(Ui.text(this, Store.current(this)?.name.orEmpty(), 22f, true))
        // The mode strings go to BrowseActivity unchanged, and it decides what to load from them.
        for ((mode, title) in listOf("live_cats" to "Live TV", "vod_cats" to "Movies", "series_cats" to "Series")) add(Ui.button(this, title).apply {
            setOnClickListener { startActivity(Intent(this@MainActivity, BrowseActivity::class.java).putExtra("mode", mode).putExtra("title", title)) }
        })
        add(Ui.button(this, "Accounts", false).apply { setOnClickListener { showLogin() } })
        // Child 0 is the account name text, so focus lands on the Live TV button.
        content.getChildAt(1).requestFocus()
    }

    private fun showLogin() {
        content.removeAllViews()
        // Login reads these values by position: 0 is the name, 1 the server, 2 the username and 3
        // the password.
        val fields = listOf(Ui.field(this, "Name"), Ui.field(this, "Server (http://host:port)"), Ui.field(this, "Username"), Ui.field(this, "Password", password = true))
        fields.forEach { add(it) }
        // Each value is trimmed before the check, so a field holding only spaces counts as empty.
        add(Ui.button(this, "Login").apply { setOnClickListener { login(fields.map { it.text.toString().trim() }) } })
        // Saved accounts, newest first: choose one to make it current, or remove it.
        for (a in Store.accounts(this)) add(LinearLayout(this).apply {
            addView(Ui.button(this@MainActivity, a.name, false).apply {
                // Picking an account makes it current without contacting the panel.
                setOnClickListener { Store.setCurrent(this@MainActivity, a); showMenu() }
            }, Ui.lp(0, Ui.WRAP, 1f))
            addView(Ui.button(this@MainActivity, "Remove", false).apply {
                // The form is rebuilt so that the removed account's row disappears.
                setOnClickListener { Store.remove(this@MainActivity, a); showLogin() }
            }, Ui.lp(Ui.WRAP, Ui.WRAP).apply { leftMargin = Ui.dp(this@MainActivity, 10) })
        })
        fields[0].requestFocus()
    }

    /** [v] holds name, server, username and password; only auth 1 from the panel saves the account. */
    private fun login(v: List<String>) {
        // A blank field stops here, before any request is made.
        if (v.any { it.isEmpty() }) return toast("Fill in every field")
        val account = Account(v[0], v[2], v[3], v[1].trimEnd('/'))
        // Net.get blocks, so the request runs off the UI thread.
        Thread {
            val err = try {
                // Only an auth value of exactly 1 passes. A missing user_info object or any other
                // value gives the wrong-password message, and a body that is not JSON throws.
                if (JSONObject(Net.get(account.api())).optJSONObject("user_info")?.optInt("auth") == 1) null else "Wrong username or password"
            } catch (e: Exception) {
                // Failures from Net, such as "HTTP 404", show their own message. "Error" is used
                // when the message is null.
                e.message ?: "Error"
            }
            // Store and the views are touched only on the UI thread, and the account is saved only
            // on success.
            runOnUiThread { if (err == null) { Store.add(this, account); showMenu() } else toast(err) }
        }.start()
    }
}
