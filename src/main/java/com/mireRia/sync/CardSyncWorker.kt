/*
 * Uploads captured contact cards to a backend in the background. syncCard and syncAll enqueue
 * uniquely named one-time work that waits for a connected network, and REPLACE swaps out any
 * pending request of the same name. doWork reads the optional id list from its input, loads the
 * matching contacts, sends each through BackendClient on the IO dispatcher, and stamps syncedAt on
 * every accepted card. One rejected card makes the whole run retry with backoff until the attempt
 * cap.
 */
package com.mireRia.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.network.BackendClient
import com.mireRia.util.DeviceInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Queued background sync of captured cards, retried while any card fails to sync. */
class CardSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = ContactStore.get(applicationContext)
        val settings = SettingsStore(applicationContext)
        // A null array means every stored contact is synced; ids with no stored contact are
        // dropped by mapNotNull.
        val ids = inputData.getStringArray(KEY_CARD_IDS)
        val contacts = withContext(Dispatchers.Main) {
            if (ids == null) store.contacts.toList() else ids.mapNotNull { store.find(it) }
        }
        // With nothing to send, the run succeeds without building a client.
        if (contacts.isEmpty()) return Result.success()

        val client = BackendClient(
            settings.backendUrl,
            settings.sharedSecret,
            settings.senderName,
            settings.eventName,
            DeviceInfo.deviceId(applicationContext),
            DeviceInfo.appVersion(),
            DeviceInfo.language()
        )

        var transientFailure = false
        for (contact in contacts) {
            // A blank result means the backend accepted the card.
            val error = withContext(Dispatchers.IO) { client.syncContact(contact) }
            if (error.isBlank()) {
                withContext(Dispatchers.Main) {
                    // Looks the contact up again so the stamp applies to the stored version as it
                    // is after the network call; a contact removed meanwhile is skipped.
                    store.find(contact.id)?.let {
                        store.update(it.copy(syncedAt = System.currentTimeMillis()))
                    }
                }
            } else {
                // The loop goes on so the remaining cards are still sent; a retry reruns the same
                // input, including cards accepted in this run.
                transientFailure = true
            }
        }

        return when {
            !transientFailure -> Result.success()
            // runAttemptCount starts at 0, so runs 0 to 3 can retry and run 4 fails, at most five
            // runs in all.
            runAttemptCount < MAX_ATTEMPTS -> Result.retry()
            else -> Result.failure()
        }
    }

    companion object {
        private const val KEY_CARD_IDS = "card_ids"
        private const val WORK_ALL = "carddrop-sync-all"
        private const val WORK_CARD_PREFIX = "carddrop-sync-"
        private const val MAX_ATTEMPTS = 4

        private val networkRequired = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        private fun request(ids: Array<String>?): OneTimeWorkRequest {
            val builder = OneTimeWorkRequestBuilder<CardSyncWorker>()
                .setConstraints(networkRequired)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            if (ids != null) builder.setInputData(Data.Builder().putStringArray(KEY_CARD_IDS, ids).build())
            return builder.build()
        }

        /**
         * One unique name per contact id, so repeated calls for one card keep only the newest
         * request while different cards queue independently.
         */
        fun syncCard(context: Context, contactId: String) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_CARD_PREFIX + contactId,
                ExistingWorkPolicy.REPLACE,
                request(arrayOf(contactId))
            )
        }

        fun syncAll(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_ALL,
                ExistingWorkPolicy.REPLACE,
                request(null)
            )
        }
    }
}
