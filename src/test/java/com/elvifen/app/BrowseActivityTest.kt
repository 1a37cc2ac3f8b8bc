/*
 * Robolectric tests that open BrowseActivity against the stub panel, a port that refuses
 * connections, or a raw socket the test answers itself. Each test waits for loading to finish and
 * then reads the rows through the list adapter. Tapping a row returns the intent that the activity
 * started. A category's intent is fed straight back into open, so one test walks categories, then
 * items, then playback. Store.add before opening makes that account current, and BrowseActivity
 * reads the current account.
 */
package com.elvifen.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {
    /**
     * Store reads and writes through this application context.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** A loaded BrowseActivity: its views in the order it adds them. */
    private class Screen(val activity: BrowseActivity) {
        // The fields below depend on the order in which BrowseActivity adds its views. Index 1 is
        // the search field, 2 is the view whose hiding marks the end of loading, 3 is the status
        // text and 4 is the list.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val search = root.getChildAt(1) as EditText
        val status = root.getChildAt(3) as TextView
        val list = root.getChildAt(4) as ListView
        // Rows come from the adapter's getView, so they reflect the current filter rather than
        // every loaded item.
        fun titles() = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
        fun tap(title: String): Intent {
            // The click uses the title's position among the filtered rows. A title that is missing
            // gives index -1.
            list.performItemClick(null, titles().indexOf(title), 0)
            // This is the next intent the activity started, or null if a tap started nothing.
            return shadowOf(activity).nextStartedActivity
        }
    }

    private fun open(intent: Intent): Screen {
        val screen = Screen(Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get())
        // Loading runs on another thread, so the test waits until child 2 is GONE.
        until { screen.root.getChildAt(2).visibility == View.GONE }
        return screen
    }

    private fun open(account: Account, mode: String?): Screen {
        Store.add(context, account)
        // A null mode is passed as an extra holding null. The liveTv test shows that this lists
        // the live categories.
        return open(Intent(context, BrowseActivity::class.java).putExtra("mode", mode))
    }

    private fun assertPlays(intent: Intent, url: String, title: String, live: Boolean) {
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals(title, intent.getStringExtra("title"))
        // The default is the opposite of the expected value, so a missing live extra fails the
        // check.
        assertEquals(live, intent.getBooleanExtra("live", !live))
    }

    @Test
    fun withoutCurrentAccountFinishes() {
        // No account is saved in this test, so the activity finishes during creation.
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedConnectionShowsReason() {
        // Nothing listens on port 1 of the local host, so the connection is refused.
        val screen = open(Account("Home", "demo", "secret", "http://127.0.0.1:1"), "live_cats")
        assertTrue(screen.status.text.startsWith("⚠ ") && screen.status.text.contains("refused"))
        // The status shows the error with a two-character "⚠ " prefix, and the toast shows the
        // same text without it.
        assertEquals(screen.status.text.substring(2), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), screen.titles())
    }

    @Test
    fun liveTv() = Panel().use { panel ->
        val cats = open(panel.account(), null)
        // The synthetic "★  ALL" entry comes first, followed by the panel's categories in order.
        assertEquals(listOf("★  ALL", "News", "Sports", "Radio"), cats.titles())
        assertEquals(listOf("World News", "City News", "Football One", "Tennis Court"), open(cats.tap("★  ALL")).titles())
        val news = open(cats.tap("News"))
        assertEquals(listOf("World News", "City News"), news.titles())
        // A live URL has the form server/live/user/pass/id.ts, and live is true.
        assertPlays(news.tap("City News"), "${panel.url}/live/demo/secret/102.ts", "City News", true)
    }

    @Test
    fun moviesFallBackToMp4() = Panel().use { panel ->
        val cats = open(panel.account(), "vod_cats")
        assertEquals(listOf("★  ALL", "Action", "Drama"), cats.titles())
        val action = open(cats.tap("Action"))
        assertEquals(listOf("Fast Road", "Night Chase"), action.titles())
        // Fast Road keeps the mkv extension it is listed with, while Night Chase falls back to
        // mp4.
        assertPlays(action.tap("Fast Road"), "${panel.url}/movie/demo/secret/501.mkv", "Fast Road", false)
        assertPlays(action.tap("Night Chase"), "${panel.url}/movie/demo/secret/502.mp4", "Night Chase", false)
    }

    @Test
    fun seriesInBothEpisodeForms() = Panel().use { panel ->
        val crime = open(open(panel.account(), "series_cats").tap("Crime"))
        assertEquals(listOf("Harbour Watch", "Cold Files"), crime.titles())
        val keyed = open(crime.tap("Harbour Watch"))
        val sep = "   •   "
        // S10 sorts after S2, so seasons are ordered by number. As strings, "S10" would come
        // before "S2".
        assertEquals(listOf("S1 E1${sep}Pilot", "S1 E2${sep}Ropes", "S2 E1${sep}Fog", "S10 E1${sep}Last Tide"), keyed.titles())
        // Series episodes play from /series/ with the episode id, here 1012, and live is false.
        assertPlays(keyed.tap("S1 E2${sep}Ropes"), "${panel.url}/series/demo/secret/1012.mp4", "S1 E2${sep}Ropes", false)
        val array = open(crime.tap("Cold Files"))
        assertEquals(listOf("S1 E1${sep}Opening", "S1 E2${sep}No Number", "S2 E1${sep}Return"), array.titles())
        assertPlays(array.tap("S2 E1${sep}Return"), "${panel.url}/series/demo/secret/2021.mkv", "S2 E1${sep}Return", false)
    }

    @Test
    fun searchFiltersAndTapsTheFilteredRow() = Panel().use { panel ->
        val all = open(open(panel.account(), "live_cats").tap("★  ALL"))
        // The query is trimmed and matched regardless of case, so "  NEWS " keeps only the two
        // News channels.
        all.search.setText("  NEWS ")
        assertEquals(listOf("World News", "City News"), all.titles())
        assertPlays(all.tap("City News"), "${panel.url}/live/demo/secret/102.ts", "City News", true)
        // A query of only spaces counts as empty and restores all four channels.
        all.search.setText(" ")
        assertEquals(4, all.titles().size)
    }

    @Test
    fun queryTypedWhileLoadingFiltersTheLoadedList() = ServerSocket(0).use { server ->
        Store.add(context, Account("Home", "demo", "secret", "http://127.0.0.1:${server.localPort}"))
        val intent = Intent(context, BrowseActivity::class.java).putExtra("mode", "live")
        val screen = Screen(Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get())
        // The query is typed while the request is still unanswered.
        screen.search.setText("news")
        server.accept().use {
            val request = it.getInputStream().bufferedReader()
            // This reads and discards request lines up to the blank line that ends the headers.
            while (request.readLine().isNotEmpty()) Unit
            // With HTTP/1.0 and no Content-Length, the body ends when the socket closes at the end
            // of use.
            it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[{\"name\":\"World News\"},{\"name\":\"Sports\"}]".toByteArray())
        }
        until { screen.root.getChildAt(2).visibility == View.GONE }
        // Of the two loaded names, only "World News" contains "news", so the early query is
        // applied to the loaded list.
        assertEquals(listOf("World News"), screen.titles())
    }

    @Test
    fun emptyCategoryAndWrongPassword() = Panel().use { panel ->
        val empty = open(open(panel.account(), null).tap("Radio"))
        // An empty category sets the status to "No content" and shows no toast.
        assertEquals("No content", empty.status.text.toString())
        assertEquals(0, ShadowToast.shownToastCount())
        // A wrong password fails the panel check, so the categories screen shows the error instead
        // of rows.
        val refused = open(panel.account("wrong"), null)
        assertTrue(refused.status.text.startsWith("⚠ "))
        assertEquals(refused.status.text.substring(2), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), refused.titles())
    }
}
