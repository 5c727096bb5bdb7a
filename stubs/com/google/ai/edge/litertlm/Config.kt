// Stand-in for the configuration classes of LiteRT-LM (com.google.ai.edge.litertlm), the on-device
// LLM runtime, which no reachable registry serves. Only what ai/CardAiVerifier.kt passes is written.
package com.google.ai.edge.litertlm

/** Where the engine runs the model. */
sealed class Backend {
    class GPU : Backend()
    class CPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend,
    val maxNumTokens: Int,
    /** Null for models that read no images. */
    val maxNumImages: Int?,
    val cacheDir: String,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ThinkingConfig(val enabled: Boolean)

class ConversationConfig(
    val systemInstruction: Contents,
    val samplerConfig: SamplerConfig,
    val maxOutputTokens: Int,
    val thinkingConfig: ThinkingConfig,
    /** When true, a sendMessage with a ResponseFormat answers in that format. */
    val constrainDecoding: Boolean = false,
)

/** The shape an answer must take. */
class ResponseFormat private constructor(val jsonSchema: String) {
    companion object {
        fun json(schema: String): ResponseFormat = ResponseFormat(schema)
    }
}
