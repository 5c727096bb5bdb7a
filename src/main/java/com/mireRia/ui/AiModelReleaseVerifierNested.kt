package com.mireRia.ui

import android.content.Context

import com.mireRia.ai.CardAiVerifier

/**
 * Releases the verifier that CardAiVerifier.get returns for this context; call from a coroutine.
 */
suspend fun releaseNestedAiModelCardVerifier(context: Context) {
    CardAiVerifier.get(context).release()
}
