package com.mireRia.ai

import java.util.Locale

/**
 * The models offered for the optional AI pass, all LiteRT-LM files downloaded from Hugging Face.
 */
enum class AiModel(
    /** Stable id stored in preferences - never change for an existing model. */
    val id: String,
    val displayName: String,
    /** Short, non-technical description shown on the card. */
    val summary: String,
    /** Hugging Face repo the weights are downloaded from. */
    private val repo: String,
    /** Pinned commit the file is downloaded from. */
    private val revision: String,
    /** File name inside the repo and on the phone. */
    val fileName: String,
    /** Size in bytes - used to verify the download. */
    val sizeBytes: Long,
    /** Whether this model can read photos. */
    val readsPhoto: Boolean,
    /** Whether this model can transcribe voice notes. */
    val readsAudio: Boolean,
    /** Rough RAM the model needs to run well, in GB. */
    val recommendedRamGb: Int,
) {
    QWEN3_0_6B(
        id = "qwen3-0.6b",
        displayName = "Qwen3 0.6B",
        summary = "Recommended · fast, checks the scanned text",
        repo = "litert-community/Qwen3-0.6B",
        revision = "a3c5d805ae362dff7f580bc25f2dfb9a5a7eaa76",
        fileName = "Qwen3-0.6B_dynamic_wi4b32_afp32.litertlm",
        sizeBytes = 344_671_744L,
        readsPhoto = false,
        readsAudio = false,
        recommendedRamGb = 4,
    ),
    SMOLLM2_360M(
        id = "smollm2-360m",
        displayName = "SmolLM2 360M",
        summary = "Lightest · for older or low-memory phones",
        repo = "litert-community/SmolLM2-360M-Instruct",
        revision = "507c99cfe6541ba2bcd84818786f7b025935e5e1",
        fileName = "SmolLM2_360M_instruct.litertlm",
        sizeBytes = 373_719_040L,
        readsPhoto = false,
        readsAudio = false,
        recommendedRamGb = 3,
    ),
    /**
     * The only entry whose readsPhoto and readsAudio are true. It is also the only one at or above
     * 1 GB, so sizeLabel shows "2.6 GB".
     */
    GEMMA_4_E2B(
        id = "gemma-4-e2b",
        displayName = "Gemma 4 E2B",
        summary = "Most thorough · reads the card photo and listens to voice notes, needs 8 GB RAM",
        repo = "litert-community/gemma-4-E2B-it-litert-lm",
        revision = "7fa1d78473894f7e736a21d920c3aa80f950c0db",
        fileName = "gemma-4-E2B-it.litertlm",
        sizeBytes = 2_583_085_056L,
        readsPhoto = true,
        readsAudio = true,
        recommendedRamGb = 8,
    );

    /**
     * The revision in the path pins the download to one commit, so the file's byte count stays
     * equal to sizeBytes, which isReady compares exactly.
     */
    val downloadUrl: String
        get() = "https://huggingface.co/$repo/resolve/$revision/$fileName"

    /** Human download size, e.g. "344 MB" or "2.6 GB". */
    val sizeLabel: String
        get() = if (sizeBytes >= 1_000_000_000L) {
            "%.1f GB".format(Locale.US, sizeBytes / 1.0e9)
        } else {
            "${sizeBytes / 1_000_000} MB"
        }

    companion object {
        /**
         * This is what fromId returns for a missing or unknown id.
         */
        val DEFAULT: AiModel = QWEN3_0_6B

        /**
         * A null id, or an id that no entry has, falls back to DEFAULT instead of failing. The
         * first match wins, so ids must stay unique.
         */
        fun fromId(id: String?): AiModel = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
