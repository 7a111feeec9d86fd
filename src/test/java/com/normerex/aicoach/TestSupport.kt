package com.normerex.aicoach

import com.normerex.aicoach.data.LocalStore
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs [block] on another thread, as the WebView's bridge thread does (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T {
    val pool = Executors.newSingleThreadExecutor()
    try {
        return pool.submit(Callable { block() }).get(60, TimeUnit.SECONDS)
    } finally {
        pool.shutdown()
    }
}

/** Closes the process-wide store and forgets it, so that the next test opens its own application's files. */
fun forgetStore() {
    val field = LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as LocalStore?)?.close()
    field.set(null, null)
}
