// Stand-in for another maker's GigaAM speech engine (com.saydo.speech), which can't be had here. It
// "downloads" no model: init marks it present and ready at 100%. It cannot recognise speech: a
// transcription returns only the text that a test or the start command set in scriptedTranscription.
package com.saydo.speech

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GigaamEngine {
    private val ready = MutableStateFlow(false)
    private val loading = MutableStateFlow(false)
    private val progressPercent = MutableStateFlow(0)
    private val lastError = MutableStateFlow<String?>(null)
    val isReady: StateFlow<Boolean> = ready
    val isLoading: StateFlow<Boolean> = loading
    val progress: StateFlow<Int> = progressPercent
    val error: StateFlow<String?> = lastError

    /** What the next transcription returns; set only by a test or the start command. */
    @Volatile
    var scriptedTranscription: String = ""

    fun bootstrapRuntimeCapabilities(context: Context) = Unit

    fun isModelDownloaded(context: Context): Boolean = modelFile(context).exists()

    fun init(context: Context) {
        if (ready.value) return
        loading.value = true
        modelFile(context).writeText("stand-in model")
        progressPercent.value = 100
        loading.value = false
        ready.value = true
    }

    fun retryAfterRuntimeLimitedMode(context: Context) {
        lastError.value = null
        init(context)
    }

    fun transcribe(samples: ShortArray, sampleRate: Int): String = scriptedTranscription

    private fun modelFile(context: Context) = File(context.filesDir, "gigaam-stand-in.model")
}
