/*
 * Builds the icon for the shortcut whose id arrives as the "app_id" input, using the saved
 * connection record, and then refreshes recents. A missing input, record or shortcut ends the work
 * as failed at once.
 */
package com.fenlato.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SceneAppIconWorker(
    appContext: Context,
    parameters: WorkerParameters
) : Worker(appContext, parameters) {
    override fun doWork(): Result {
        if (isStopped) return Result.failure()
        val appId = inputData.getString("app_id") ?: return Result.failure()
        val record = ConnectionStore(applicationContext).read() ?: return Result.failure()
        val shortcutStore = ShortcutStore(applicationContext)
        val entry = shortcutStore.read().firstOrNull { shortcut -> shortcut.id == appId } ?: return Result.failure()
        val prepared = SceneAppIconStore(applicationContext).prepareIcon(entry, record)
        if (prepared) {
            shortcutStore.updateRecents(record)
            return Result.success()
        }
        // runAttemptCount starts at 0, so runs 0 to 2 ask for a retry and run 3 fails, giving at
        // most four runs.
        return if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
