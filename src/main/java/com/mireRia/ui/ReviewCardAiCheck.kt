/*
 * Runs an AI check on the card under review and writes the results back into the form's state
 * holders. It raises a running flag, builds a draft Contact from every field, and hands the draft
 * to the verifier. On success it copies six corrected fields back and records a DONE status with
 * the verifier's summary. On failure it records FAILED with the error text. The running flag is
 * lowered after either outcome.
 */
package com.mireRia.ui

import androidx.compose.runtime.MutableState
import com.mireRia.ai.CardAiVerifier
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority

suspend fun reviewCardAiCheck(
    aiRunning: MutableState<Boolean>,
    verifier: CardAiVerifier,
    contact: Contact?,
    name: MutableState<String>,
    company: MutableState<String>,
    title: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    website: MutableState<String>,
    linkedin: MutableState<String>,
    department: MutableState<String>,
    eventName: MutableState<String>,
    stallNumber: MutableState<String>,
    hallName: MutableState<String>,
    city: MutableState<String>,
    country: MutableState<String>,
    priority: MutableState<LeadPriority>,
    assignedTo: MutableState<String>,
    nextAction: MutableState<String>,
    useCase: MutableState<String>,
    followUpDate: MutableState<String>,
    productInterest: MutableState<String>,
    notes: MutableState<String>,
    stallPhotos: MutableState<List<String>>,
    voicePath: MutableState<String>,
    voiceDuration: MutableState<Long>,
    voiceSummary: MutableState<String>,
    tags: MutableState<List<String>>,
    tagInput: MutableState<String>,
    consentEmail: MutableState<Boolean>,
    consentWhatsapp: MutableState<Boolean>,
    aiStatus: MutableState<AiStatus>,
    aiSummary: MutableState<String>,
) {
    aiRunning.value = true
    // Building the draft and calling the verifier both happen inside runCatching, so an exception
    // from either one ends in the failure branch.
    runCatching {
        val draft = buildContact(contact, name, company, title, email, phone, website,
            linkedin, department, eventName, stallNumber, hallName, city, country,
            priority, assignedTo, nextAction, useCase, followUpDate, productInterest,
            notes, stallPhotos, voicePath, voiceDuration, voiceSummary, tags, tagInput,
            consentEmail, consentWhatsapp, aiStatus, aiSummary)
        verifier.check(draft)
    }.onSuccess {
        // Copy the corrected card fields back into the form
        name.value = it.corrected.name
        // Only these six contact fields are overwritten, so department, notes, tags and the other
        // inputs keep what the user entered.
        title.value = it.corrected.title
        company.value = it.corrected.company
        email.value = it.corrected.email
        phone.value = it.corrected.phone
        website.value = it.corrected.website
        aiStatus.value = AiStatus.DONE
        aiSummary.value = it.summary
    }.onFailure {
        aiStatus.value = AiStatus.FAILED
        // If the throwable has no message, the text falls back to unknown error.
        aiSummary.value = "AI check failed: ${it.message ?: "unknown error"}"
    }
    aiRunning.value = false
}
