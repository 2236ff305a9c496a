package com.privatra.privatra.ui.components

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records the microphone as 16 kHz mono 16-bit PCM, the input speech models take, and hands it
 * back as a WAV file's bytes. The caller holds the RECORD_AUDIO permission.
 */
class AudioInputService {
    @Volatile
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    private val pcm = ByteArrayOutputStream()

    // Read as a property by some screens and called by others; the JVM name keeps the two apart.
    val isRecording: Boolean get() = recorder != null

    @JvmName("isRecordingNow")
    fun isRecording(): Boolean = isRecording

    @SuppressLint("MissingPermission")
    fun startRecording() {
        if (recorder != null) return
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        pcm.reset()
        record.startRecording()
        recorder = record
        thread = Thread {
            val buffer = ByteArray(bufferSize)
            while (recorder === record) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) synchronized(pcm) { pcm.write(buffer, 0, read) }
            }
        }.apply { start() }
    }

    /**
     * Stops the microphone; returns the recording as WAV, or null when nothing was recording.
     */
    suspend fun stopRecording(): ByteArray? = withContext(Dispatchers.IO) {
        val record = recorder ?: return@withContext null
        recorder = null
        thread?.join()
        record.stop()
        record.release()
        val data = synchronized(pcm) { pcm.toByteArray() }
        wavHeader(data.size) + data
    }

    private fun wavHeader(dataSize: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(dataSize)
        }.array()

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
