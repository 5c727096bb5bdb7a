/*
 * Shows a list of photos as a full-screen black overlay that can be paged through. PhotoViewer
 * holds the pager state and draws three layers in one Box: the pager, a top bar with the close
 * button, label and position, and the arrow buttons. The arrow buttons and swipes both move the
 * same pager, so the top bar always follows the page on screen. Each page is drawn by PhotoPage,
 * which checks the file exists before asking rememberImage to decode it at VIEWER_MAX_DIMENSION,
 * and shows a spinner or a note until a bitmap is ready.
 */
package com.mireRia.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.io.File

/** Longest side the viewer decodes a photo at: sharp on a full screen, small enough to cache. */
private const val VIEWER_MAX_DIMENSION = 2048

/**
 * Full-screen black overlay showing [photos] one at a time, starting at [startIndex], with the
 * photo's label on top. With more than one photo, swipe or the arrow buttons move between them.
 * The close button and the back gesture call [onClose].
 *
 * It is drawn in place, not in a dialog, so the caller puts it last in a full-size Box to cover
 * its screen.
 */
@Composable
fun PhotoViewer(photos: List<ViewablePhoto>, startIndex: Int = 0, onClose: () -> Unit) {
    // While the overlay is composed, the system back gesture goes to onClose instead of the screen
    // underneath.
    BackHandler { onClose() }
    // The start index is clamped into the valid pages, so 5 with three photos opens page 2. For an
    // empty list the upper bound is lifted from -1 to 0, which keeps coerceIn from getting an
    // empty range and throwing. The page count is read from photos.size.
    val pager = rememberPagerState(initialPage = startIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0))) { photos.size }
    val scope = rememberCoroutineScope()

    // The Box stacks its children in order, so the top bar and arrows declared after the pager are
    // drawn over the photo.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Swallows taps so nothing under the overlay reacts to them.
            .pointerInput(Unit) { detectTapGestures() },
    ) {
        // Each page composes its own PhotoPage, so every photo checks its file and decodes on its
        // own.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            PhotoPage(photos[page])
        }

        // getOrNull covers an empty list, where the pager has no valid page and the label shows no
        // text.
        val current = photos.getOrNull(pager.currentPage)
        Row(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close button calls onClose directly, the same callback the back gesture uses.
            IconButton(onClick = onClose, content = ComposableSingletonsPhotoViewerKt.closePhotoIcon)
            // The weight lets this column take the width left over after the close button, so a
            // long label is cut off with an ellipsis.
            Column(Modifier.weight(1f).padding(start = 4.dp, end = 12.dp)) {
                Text(
                    current?.label.orEmpty(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The counter is 1-based. On index 2 of 5 it reads "3 of 5", and it only appears
                // when there is more than one photo.
                if (photos.size > 1) {
                    Text(
                        "${pager.currentPage + 1} of ${photos.size}",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // The arrows are only composed when there is something to page to.
        if (photos.size > 1) {
            // Disabled colours are transparent, so the arrow at either end disappears instead of
            // showing greyed out.
            val arrowColors = IconButtonDefaults.iconButtonColors(
                containerColor = Color.Black.copy(alpha = 0.45f),
                contentColor = Color.White,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.Transparent,
            )
            // animateScrollToPage suspends, so it runs in the composition's coroutine scope. The
            // button is disabled on page 0, so the target is never negative.
            IconButton(
                onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } },
                enabled = pager.currentPage > 0,
                modifier = Modifier.align(Alignment.CenterStart).padding(8.dp),
                shape = CircleShape,
                colors = arrowColors,
            ) { Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous photo") }
            // This button is disabled on the last page, so currentPage + 1 never goes past
            // photos.size - 1.
            IconButton(
                onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
                enabled = pager.currentPage < photos.size - 1,
                modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp),
                shape = CircleShape,
                colors = arrowColors,
            ) { Icon(Icons.Filled.ChevronRight, contentDescription = "Next photo") }
        }
    }
}

/** One photo fitted to the screen; a spinner while it decodes, a note when the file is gone. */
@Composable
private fun PhotoPage(photo: ViewablePhoto) {
    // The result is keyed on the path, so the disk check runs once per photo and not on every
    // recomposition. A blank path counts as missing without touching the file system.
    val exists = remember(photo.path) { photo.path.isNotBlank() && File(photo.path).exists() }
    // A missing file never reaches rememberImage under its real path.
    val image = rememberImage(if (exists) photo.path else "", VIEWER_MAX_DIMENSION)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The order matters. A decoded bitmap wins, an existing file that is not yet decoded shows
        // the spinner, and only a missing or blank path shows the note.
        when {
            image != null -> Image(
                bitmap = image,
                contentDescription = photo.label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // This branch covers the time between composition and the end of decoding.
            exists -> CircularProgressIndicator(Modifier.size(36.dp), color = Color.White)
            else -> Text("Photo not found", color = Color.White.copy(alpha = 0.7f))
        }
    }
}
