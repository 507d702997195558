package com.ai.osmos

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.utils.error.ErrorCallback
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Collects the error codes the SDK reports. */
class RecordingErrorCallback : ErrorCallback {
    /**
     * Copy-on-write, so the test thread can read the codes while other threads append to them.
     */
    val codes = java.util.concurrent.CopyOnWriteArrayList<String>()
    override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
        codes += errorCode
    }
}

/** Lets the main looper run in 50 ms steps until [done] holds; fails after [seconds] of real time. */
fun waitUntil(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        // The check comes before any idling, so a condition that already holds returns at once and
        // a timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
        // idleFor moves Robolectric's main looper clock 50 ms and runs the tasks now due. The
        // short real sleep lets background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/**
 * Meets the network constraint and the retry delay of every queued tracking request, as time and a
 * device online do; tells whether any tracking work was still unfinished.
 */
fun runQueuedWork(context: Context): Boolean {
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    val work = listOf("impression_tracking", "ad_click_tracking", "video_action_tracking", "video_progress_tracking")
        .flatMap { WorkManager.getInstance(context).getWorkInfosByTag(it).get() }
    work.filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { driver.setInitialDelayMet(it.id); driver.setAllConstraintsMet(it.id) }
    // The states come from the snapshot taken before the driver calls, so true means work was
    // pending at entry.
    return work.any { !it.state.isFinished }
}
