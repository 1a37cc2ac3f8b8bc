/*
 * Robolectric tests that drive MainActivity through its content container. They fill the form
 * fields by position, click buttons by label, wait for the background login with until, and then
 * check Store and the intents the activity started. The activity is built lazily on first use, so
 * a test can seed Store beforehand and make it open on the menu.
 */
package com.elvifen.app

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The activity is created only on first access, after any Store.add that comes before it.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** The views under the logo: the form and the saved accounts' rows, or the menu. */
    private fun content() = ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout

    /**
     * Children that are not buttons, such as the name text, the fields and the account rows, map
     * to null.
     */
    private fun labels() = (0 until content().childCount).map { (content().getChildAt(it) as? Button)?.text?.toString() }

    /**
     * This clicks the first button with exactly this text, and throws if no button has it.
     */
    private fun click(label: String) = (0 until content().childCount).map { content().getChildAt(it) }.first { (it as? Button)?.text == label }.performClick()

    private fun login(vararg values: String) {
        // Position i follows the form's order: name, server, username and password.
        values.forEachIndexed { i, v -> (content().getChildAt(i) as EditText).setText(v) }
        click("Login")
    }

    @Test
    fun signInSavesAccountAndOpensMenu() = Panel().use { panel ->
        login("Home", panel.url + "/", "demo", "secret")
        // Login answers asynchronously, so the test waits until the menu's buttons appear.
        until { labels().contains("Movies") }
        assertEquals(listOf(panel.account()), Store.accounts(context))
        assertEquals(panel.account(), Store.current(context))
        click("Movies")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BrowseActivity::class.java.name, next.component!!.className)
        assertEquals("vod_cats", next.getStringExtra("mode"))
        assertEquals("Movies", next.getStringExtra("title"))
    }

    @Test
    fun wrongPasswordAndBlankFieldSaveNothing() = Panel().use { panel ->
        login("Home", panel.url, "demo", "")
        // The blank password is rejected at once on the UI thread, without a request.
        assertEquals("Fill in every field", ShadowToast.getTextOfLatestToast())
        login("Home", panel.url, "demo", "nope")
        // The second toast comes from the worker thread's result, so the test waits for it.
        until { ShadowToast.shownToastCount() == 2 }
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        until { panel.requests.isNotEmpty() }
        // Exactly one request was made, which shows that the blank-field attempt never reached the
        // panel.
        assertEquals(1, panel.requests.size)
        assertEquals(emptyList<Account>(), Store.accounts(context))
        assertNull(Store.current(context))
    }

    @Test
    fun chooseAndRemoveSavedAccounts() {
        val first = Account("First", "u1", "p1", "http://127.0.0.1:1")
        val second = Account("Second", "u2", "p2", "http://127.0.0.1:2")
        Store.add(context, first); Store.add(context, second)
        // The menu shows the account name as text (null here) and then four buttons.
        assertEquals(listOf(null, "Live TV", "Movies", "Series", "Accounts"), labels())
        click("Accounts")
        // Rows after the four fields and the Login button, newest first: the account, then Remove.
        val row = { i: Int -> content().getChildAt(5 + i) as LinearLayout }
        assertEquals("Second", (row(0).getChildAt(0) as Button).text)
        // Row 1 is First, because rows are newest first. Clicking it makes First current and shows
        // the menu again.
        row(1).getChildAt(0).performClick()
        assertEquals(first, Store.current(context))
        click("Accounts")
        // Child 1 of row 0 is Second's Remove button, which rebuilds the form afterwards.
        row(0).getChildAt(1).performClick()
        assertEquals(listOf(first), Store.accounts(context))
        // Four fields, the Login button and the one remaining row give six children.
        assertEquals(6, content().childCount)
        assertEquals("First", (row(0).getChildAt(0) as Button).text)
    }
}
