/*
 * Robolectric tests that start PlayerActivity with url, title and live extras and take the
 * PlayerView, the first child of the content frame. One test plays files from the stub panel until
 * the player is ready or ended, then checks that the panel logged the requests. The others use the
 * address of a panel that has already closed, so every connection fails. With that address they
 * check the error toasts, the reconnects that happen only for live streams, and the release of the
 * player and its pending retry on stop.
 */
package com.elvifen.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private fun start(url: String, live: Boolean): ActivityController<PlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("url", url).putExtra("title", "Clip").putExtra("live", live)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * The PlayerView is the activity's only content view.
     */
    private fun view(c: ActivityController<PlayerActivity>) = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerView

    private fun playsToReady(panel: Panel, path: String) {
        val player = view(start(panel.url + path, false)).player!!
        // ENDED is accepted too, since a short clip may end before the check runs.
        until { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        // Each request line the panel logged contains the method and the path followed by a space.
        assertTrue(panel.requests.any { it.contains("GET $path ") })
    }

    @Test
    fun playsMovieAndHls() = Panel().use { panel ->
        playsToReady(panel, "/movie/demo/secret/601.mp4")
        // The m3u8 path is an HLS playlist.
        playsToReady(panel, "/movie/demo/secret/602.m3u8")
        // The player is expected to fetch the 602.ts segment after the playlist, not just the
        // playlist.
        assertTrue(panel.requests.any { it.contains("GET /movie/demo/secret/602.ts ") })
    }

    @Test
    fun liveRetriesFiveTimesMovieNever() {
        // The panel closes at once, which leaves an address where nothing listens.
        val url = Panel().use { it.url }
        val error = "Playback error: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
        start("$url/movie/demo/secret/601.mp4", false)
        until { ShadowToast.shownToastCount() > 0 }
        // A movie shows a single error toast and does not retry.
        assertEquals(listOf(1, error), listOf(ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast()))
        start("$url/live/demo/secret/101.ts", true)
        // The test waits until a toast after the movie's shows the error again, which is the live
        // stream giving up.
        until { ShadowToast.shownToastCount() > 1 && ShadowToast.getTextOfLatestToast() == error }
        // The movie's error, five reconnects in a row, then the live stream's error.
        assertEquals(7, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.showedToast("Reconnecting…"))
    }

    @Test
    fun stopReleasesPlayerAndDropsPendingRetry() {
        // A live stream to the closed panel fails and schedules a reconnect.
        val c = start(Panel().use { it.url } + "/live/demo/secret/101.ts", true)
        val player = view(c).player as ExoPlayer
        // The first "Reconnecting…" toast means a retry is now pending.
        until { ShadowToast.showedToast("Reconnecting…") }
        c.pause().stop()
        // Stopping detaches the player from the view and releases it.
        assertNull(view(c).player)
        assertTrue(player.isReleased)
        val looper = shadowOf(Looper.getMainLooper())
        // Running every task that is due and then finding nothing scheduled shows that stop
        // cancelled the pending retry.
        looper.idle()
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }
}
