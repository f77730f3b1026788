package com.brinobex.ppob.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import com.brinobex.ppob.SharedPreferencesUtility
import java.util.Locale

/**
 * Reads messages aloud in Indonesian. Silent while the member has switched the voice off
 * ("status_suara_notif" = "nonaktif"); on by default. A message asked for before the engine is
 * ready is spoken once it is.
 */
object VoiceAssistant {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = tts?.setLanguage(Locale("id", "ID"))
                ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
                if (!ready) Log.w("VoiceAssistant", "Bahasa Indonesia tidak tersedia")
                pending?.let { if (ready) tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "pesan") }
                pending = null
            } else {
                Log.w("VoiceAssistant", "TextToSpeech gagal dimulai: $status")
            }
        }
    }

    fun speak(context: Context, text: String) {
        if (SharedPreferencesUtility(context).getValueString("status_suara_notif") == "nonaktif") return
        if (tts == null) init(context)
        if (ready) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pesan")
        } else {
            pending = text
        }
    }
}
