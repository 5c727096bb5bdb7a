/*
 * Holds the icons, labels and button bodies for a review card screen as composable lambdas, each
 * created once as a field of one object, so every recomposition that reads a field gets the same
 * lambda instance. Button bodies take a RowScope receiver and can only be invoked inside a
 * Row-style slot such as a button's content; the rest take no receiver. No field holds mutable
 * state. tagFieldIcon, calendarIcon and neededBeforeSendingText read theme colors when they
 * compose, so they follow whatever theme encloses them.
 */
package com.mireRia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mireRia.ui.theme.AppTheme

/** Stable lambda singletons for ReviewCardScreen. */
internal object ComposableSingletonsReviewCardScreenKt {
    /**
     * Icon-only control, so the content description is what screen readers announce.
     */
    internal val backIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back") }

    internal val deleteIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Delete") }

    /**
     * The icon's null description leaves the Text as the only spoken label, and the 8dp spacer
     * separates the icon from the text.
     */
    internal val saveCardButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Filled.Check, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Save card", fontWeight = FontWeight.SemiBold)
        }

    /**
     * The four media button bodies share one layout, an 18dp icon and a 6dp gap, which is smaller
     * than the save card body's unsized icon and 8dp gap.
     */
    internal val takePhotoButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.PhotoCamera, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Take photo")
        }

    internal val galleryButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Gallery")
        }

    internal val stopAndKeepButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.Stop, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Stop and keep")
        }

    /**
     * Its description differs from deleteIcon's, so screen readers can tell the two delete actions
     * apart.
     */
    internal val deleteRecordingIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Delete recording") }

    internal val recordButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.Mic, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Record the conversation")
        }

    /**
     * Typed with a RowScope receiver even though it holds only Text, so it fits the same button
     * content slot as the other bodies.
     */
    internal val changeDateButtonContent: @Composable RowScope.() -> Unit =
        { Text("Change") }

    /**
     * Chip icons are sized explicitly: 16dp here and for suggestedTagIcon, 14dp for tagChipIcon.
     */
    internal val hallChipIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.MeetingRoom, null, Modifier.size(16.dp)) }

    internal val conversationLabel: @Composable () -> Unit =
        { Text("What did you talk about?") }

    internal val suggestedTagIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Add, null, Modifier.size(16.dp)) }

    internal val tagChipIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.LocalOffer, null, Modifier.size(14.dp)) }

    internal val addTagLabel: @Composable () -> Unit =
        { Text("Add a tag") }

    /**
     * The tint is read from MaterialTheme at composition time, so it changes with the enclosing
     * color scheme.
     */
    internal val tagFieldIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.LocalOffer,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary,
            )
        }

    internal val addTagIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Add, contentDescription = "Add tag") }

    /**
     * Colored from AppTheme's review palette rather than MaterialTheme.
     */
    internal val neededBeforeSendingText: @Composable () -> Unit =
        { Text("Needed before sending", color = AppTheme.colors.review.content) }

    internal val followUpDateLabel: @Composable () -> Unit =
        { Text("Follow-up date") }

    internal val notSetPlaceholder: @Composable () -> Unit =
        { Text("Not set") }

    internal val calendarIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.CalendarMonth,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary,
            )
        }

    internal val clearDateIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear follow-up date") }

    internal val pickDateIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = "Pick a date") }

    /**
     * Draws nothing, which gives callers one shared instance for a slot that needs a lambda but
     * should stay empty.
     */
    internal val noContent: @Composable () -> Unit =
        { }

    /**
     * Positional arguments: the second is the content description, and the 4dp padding insets the
     * glyph within its own bounds.
     */
    internal val removePhotoIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Close, "Remove photo", Modifier.padding(4.dp)) }
}
