package com.norvitra.rmk.employee

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.saydo.speech.GigaamEngine
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hold-to-talk on Android: records 16 kHz mono PCM from the microphone with AudioRecord while the
 * button is held, then hands the audio to the speech engine.
 */
class AndroidSpeechCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    accent: Color,
) : SpeechCoordinator {
    private val phaseState = mutableStateOf(SpeechPhase.Idle)
    private val accentState = mutableStateOf(accent)
    private val statusState = mutableStateOf("")
    private val recipientState = mutableStateOf("")
    override val phase: State<SpeechPhase> = phaseState
    override val accentColor: State<Color> = accentState
    override val status: State<String> = statusState
    override val recipientName: State<String> = recipientState

    private var recording: Job? = null
    private val audio = ByteArrayOutputStream()

    override fun pressStart(accentColor: Color, recipientName: String?) {
        if (phaseState.value == SpeechPhase.Recording || phaseState.value == SpeechPhase.Transcribing) return
        accentState.value = accentColor
        recipientState.value = recipientName.orEmpty()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            fail("Нет доступа к микрофону")
            return
        }
        val record = runCatching {
            val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE)
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
                .also { it.startRecording() }
        }.getOrElse {
            fail("Не удалось включить микрофон")
            return
        }
        audio.reset()
        phaseState.value = SpeechPhase.Recording
        statusState.value = "Говорите…"
        recording = scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(BUFFER_BYTES)
            try {
                while (isActive) {
                    val read = record.read(buffer, 0, buffer.size)
                    // One minute of audio at most; a longer hold keeps only its first minute.
                    if (read > 0 && audio.size() < MAX_AUDIO_BYTES) synchronized(audio) { audio.write(buffer, 0, read) } else delay(10)
                }
            } finally {
                record.stop()
                record.release()
            }
        }
    }

    override fun pressEnd(onRecognized: (String) -> Unit) {
        val job = recording ?: return
        recording = null
        phaseState.value = SpeechPhase.Transcribing
        statusState.value = "Распознаю…"
        scope.launch {
            job.cancel()
            job.join()
            val bytes = synchronized(audio) { audio.toByteArray() }
            val samples = ShortArray(bytes.size / 2) { i -> ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xFF)).toShort() }
            val text = runCatching { withContext(Dispatchers.Default) { GigaamEngine.transcribe(samples, SAMPLE_RATE) } }
                .getOrElse { fail(it.message ?: "Не удалось распознать речь"); return@launch }
                .trim()
            if (text.isEmpty()) {
                fail("Речь не распознана")
            } else {
                phaseState.value = SpeechPhase.Idle
                statusState.value = ""
                onRecognized(text)
            }
        }
    }

    override fun dismissFailure() {
        if (phaseState.value == SpeechPhase.Failed) {
            phaseState.value = SpeechPhase.Idle
            statusState.value = ""
        }
    }

    private fun fail(message: String) {
        phaseState.value = SpeechPhase.Failed
        statusState.value = message
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val BUFFER_BYTES = 3_200
        const val MAX_AUDIO_BYTES = SAMPLE_RATE * 2 * 60
    }
}
