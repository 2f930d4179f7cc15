package me.raltatia.dojo2box.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager entry point: drain the on-disk outbox once, then return. The work itself lives in
 * [runOutboxDrain].
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The result is returned unchanged from runOutboxDrain; this class adds no retry or failure
     * handling of its own.
     */
    override suspend fun doWork(): Result = runOutboxDrain(applicationContext)

    companion object {
        const val WORK_NAME = "outbox-drain"
    }
}
