package com.mireRia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mireRia.ai.AiModelDownloader
import com.mireRia.ai.CardAiVerifier

suspend fun deleteAiModel(
    context: Context,
    downloader: AiModelDownloader,
    state: MutableState<AiModelDownloader.State>,
) {
    // Release the loaded model before its files are deleted.
    CardAiVerifier.get(context).release()
    downloader.cancelAndDelete()
    // Re-read the state after deletion so the UI reflects what the downloader reports now.
    state.value = downloader.state()
}
