/*
 * Defines the contact filters, each with a label and an icon. `matches` decides membership from
 * the review flag, the send status and the missing required fields, and `tone` picks the filter's
 * colour set from `ExtendedColors`. The filters are not disjoint.
 */
package com.mireRia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.ui.graphics.vector.ImageVector
import com.mireRia.model.Contact
import com.mireRia.model.SendStatus
import com.mireRia.ui.theme.ExtendedColors
import com.mireRia.ui.theme.Tone

/** Filter over contacts by review and send state. [ALL] matches every contact. */
enum class CardFilter(val label: String, val icon: ImageVector) {
    ALL("All", Icons.Filled.ViewAgenda),
    TO_REVIEW("To review", Icons.Filled.RateReview),
    PENDING("Pending", Icons.Filled.Schedule),
    SENT("Sent", Icons.Filled.DoneAll),
    FAILED("Failed", Icons.Filled.ErrorOutline);

    fun matches(c: Contact): Boolean = when (this) {
        ALL -> true
        // A contact needs review if it is unreviewed, or if it is unsent and missing required
        // fields. Sent contacts with gaps are excluded here.
        TO_REVIEW -> !c.reviewed || (c.status != SendStatus.SENT && c.missingRequired().isNotEmpty())
        // `SENDING` counts as pending, but only for reviewed, complete contacts.
        PENDING -> c.reviewed && c.missingRequired().isEmpty() &&
                (c.status == SendStatus.PENDING || c.status == SendStatus.SENDING)
        // Review state is ignored, so an unreviewed sent contact matches both `SENT` and
        // `TO_REVIEW`.
        SENT -> c.status == SendStatus.SENT
        // An unreviewed failed contact appears only under `TO_REVIEW`.
        FAILED -> c.reviewed && c.status == SendStatus.FAILED
    }

    fun tone(colors: ExtendedColors): Tone = when (this) {
        ALL -> colors.navy
        TO_REVIEW -> colors.review
        PENDING -> colors.pending
        SENT -> colors.sent
        FAILED -> colors.failed
    }
}
