package com.elvifen.app

import android.os.Looper
import java.time.Duration
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/** Runs stubs/panel.py on a free port for one test, and keeps the request lines it logs. */
class Panel : AutoCloseable {
    /**
     * Port argument "0" lets the script pick a free port and print it as its first line. Stderr is
     * merged so every logged line arrives on one stream.
     */
    private val process = ProcessBuilder("python3", "stubs/panel.py", "0").redirectErrorStream(true).start()
    private val reader = process.inputStream.bufferedReader()
    val url = "http://127.0.0.1:" + reader.readLine().trim()
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        // Draining the output keeps the process from blocking on a full pipe. runCatching ends the
        // thread quietly when destroy closes the stream.
        Thread { runCatching { reader.forEachLine { requests.add(it) } } }.apply { isDaemon = true }.start()
    }

    fun account(pass: String = "secret") = Account("Home", "demo", pass, url)

    override fun close() {
        process.destroy()
        // Waiting for the exit means no panel outlives its test.
        process.waitFor()
    }
}

/**
 * Runs the main looper, moving Robolectric's clock on 100 ms a step, until [done] holds while the
 * app's threads work; fails after [seconds] of real time.
 */
fun until(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each step moves the Robolectric clock 100 ms, and the sleep gives the app's threads real
        // time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
