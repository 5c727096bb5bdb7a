/*
 * Draws one contact row of a lazy list, fading and sliding each card in when its contact first
 * appears. The row looks its contact up by index, runs a one-time enter animation, and passes card
 * actions back through the three callbacks with that contact.
 */
package com.mireRia.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mireRia.model.Contact
import com.mireRia.ui.components.ContactCard

private class HomeItemContent(
    private val items: List<Contact>,
    private val onContactClick: (Contact) -> Unit,
    private val onSendOne: (Contact) -> Unit,
    private val onDelete: (Contact) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val c = items[index]
        // The state starts hidden with target visible, so the enter animation runs once; keying on
        // the id stops recomposition from replaying it, while a different contact at this index
        // gets a fresh state.
        val enterState = remember(c.id) {
            MutableTransitionState(false).apply { targetState = true }
        }
        // Items slide in from a third of their own height below.
        val slide = remember { { h: Int -> h / 3 } }
        // Fade and slide use the same 320 ms tween so they finish together; a card 90 px tall
        // starts 30 px below its resting place.
        AnimatedVisibility(
            visibleState = enterState,
            enter = fadeIn(tween(320)) + slideInVertically(tween(320), slide),
        ) {
            // Each callback captures c, so handlers receive this row's contact rather than an
            // index.
            ContactCard(
                contact = c,
                onClick = { onContactClick(c) },
                onSend = { onSendOne(c) },
                onDelete = { onDelete(c) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
    }
}
