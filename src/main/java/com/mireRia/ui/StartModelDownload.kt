package com.mireRia.ui

import android.content.Context

import com.mireRia.ai.AiModelDownloader
import com.mireRia.ai.AiModelFiles
import com.mireRia.data.SettingsStore

/**
 * Called after a model is picked in Settings: releases the loaded model, then starts the download of
 * the selected model when it isn't on the phone yet, over Wi-Fi only when the setting says so.
 */
suspend fun startModelDownloadIfNeeded(context: Context) {
    releaseAiModelCardVerifier(context)
    val model = AiModelFiles.selectedModel(context)
    if (!AiModelFiles.isReady(context, model)) {
        AiModelDownloader(context, model).start(SettingsStore(context).aiWifiOnly)
    }
}
