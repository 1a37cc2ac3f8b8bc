package com.elvifen.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Blocking HTTP GET for the panel API; call it off the UI thread. */
object Net {
    fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        // Connecting may take up to 15 s and each read up to 30 s, so a stalled server ends in an
        // exception rather than a hung thread.
        c.connectTimeout = 15000; c.readTimeout = 30000
        try {
            // A status outside 2xx becomes an exception whose message the callers show.
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // This also runs when the status check throws.
            c.disconnect()
        }
    }
}
