package com.mireRia

import com.mireRia.data.ContactStore
import com.mireRia.model.Contact
import com.mireRia.network.BackendClient
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Sends one queued contact while holding a permit from [uploads]. */
internal suspend fun sendQueuedContact(
    uploads: Semaphore,
    queued: Contact,
    contactStore: ContactStore,
    client: BackendClient,
): Boolean? = uploads.withPermit {
    // The permit is held for the whole send and released even if sendOne throws, so concurrent
    // sends never exceed the semaphore's permits.
    sendOne(queued, contactStore, client)
}
