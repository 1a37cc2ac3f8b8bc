/*
 * Plays the stream given by the intent's "url" extra full screen. The "live" extra turns on
 * automatic reconnects. Each onStart builds a new ExoPlayer and attaches it to the PlayerView
 * created once in onCreate, and each onStop releases that player, so a player exists only between
 * start and stop. Reconnects are posted to the main-thread handler, and release cancels any that
 * are still pending.
 */
package com.elvifen.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class PlayerActivity : Activity() {

    private lateinit var view: PlayerView
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read once in onCreate; playback errors trigger reconnect attempts only when this is true.
     */
    private var live = false
    /**
     * Counts consecutive reconnects. It resets whenever playback reaches STATE_READY, so the cap
     * of five applies to each outage. For example, four failed attempts and then a successful load
     * give a later outage five attempts again.
     */
    private var retries = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        live = intent.getBooleanExtra("live", false)
        view = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            keepScreenOn = true
        }
        setContentView(view)
    }

    override fun onStart() {
        super.onStart()
        hideSystemUi()
        start()
    }

    override fun onStop() {
        super.onStop()
        release()
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @OptIn(UnstableApi::class)
    private fun start() {
        // With no url there is nothing to play, so the activity finishes without building a
        // player.
        val url = intent.getStringExtra("url") ?: return finish()

        // Connects time out after 15 s and reads after 30 s, and redirects between http and https
        // are followed.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("ElviFen/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http))

        val exo = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()

        val item = MediaItem.Builder().setUri(url).apply {
            // Forces HLS handling whenever ".m3u8" appears anywhere in the url, including a query
            // string.
            if (url.contains(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8)
        }.build()
        exo.setMediaItem(item)

        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                if (live && retries < 5) {
                    retries++
                    Toast.makeText(this@PlayerActivity, "Reconnecting…", Toast.LENGTH_SHORT).show()
                    // After 2 s the current player is prepared and played again; if release has
                    // already nulled player, the callback does nothing.
                    handler.postDelayed({ player?.let { it.prepare(); it.play() } }, 2000)
                } else {
                    Toast.makeText(this@PlayerActivity, "Playback error: ${error.errorCodeName}",
                        Toast.LENGTH_LONG).show()
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) retries = 0
            }
        })

        exo.prepare()
        exo.playWhenReady = true
        view.player = exo
        player = exo
    }

    private fun release() {
        // Cancels a pending reconnect before the player it would restart is released.
        handler.removeCallbacksAndMessages(null)
        view.player = null
        player?.release()
        player = null
    }
}
