// Stand-in for the message content classes of LiteRT-LM (com.google.ai.edge.litertlm), the on-device
// LLM runtime, which no reachable registry serves. Only what ai/CardAiVerifier.kt builds and reads.
package com.google.ai.edge.litertlm

/** One part of a message. */
sealed class Content {
    class Text(val text: String) : Content()
    class AudioFile(val path: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
    class ImageFile(val path: String) : Content()
}

/** The parts of one message, in order. */
class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(contents: List<Content>): Contents = Contents(contents.toList())

        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))
    }
}

/** An answer from the engine. */
class Message(val contents: Contents)
