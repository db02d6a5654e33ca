/*
 * Reads incoming payments aloud with Android's TextToSpeech in Thai. The sentence is the part of
 * Prefs.soundParts that soundMode picks, with its {a} written as Parser.speakText's {amount}. The
 * bell plays first when soundBell is on, and loudBoost raises the music stream before speaking.
 */
package com.dalnodor.source

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object Speaker {
    private lateinit var app: Context
    private var tts: TextToSpeech? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        tts = TextToSpeech(app) { st ->
            if (st == TextToSpeech.SUCCESS) tts?.language = Locale("th", "TH")
        }
    }

    fun say(amount: Double, bankTh: String) {
        val p = Prefs(app)
        if (!p.speakOn) return
        val parts = p.soundParts.split("|")
        val tpl = parts.getOrElse(p.soundMode - 1) { parts[0] }.replace("{a}", "{amount}")
        val text = Parser.speakText(tpl, amount, bankTh)
        val am = app.getSystemService(AudioManager::class.java)
        val loud = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * p.loudBoost / 3
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < loud) am.setStreamVolume(AudioManager.STREAM_MUSIC, loud, 0)
        val speak = {
            tts?.setSpeechRate(p.voiceRate)
            val b = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC) }
            tts?.speak(text, TextToSpeech.QUEUE_ADD, b, "lm${System.nanoTime()}")
        }
        val bell = if (p.soundBell) MediaPlayer.create(app, R.raw.bell) else null
        if (bell == null) { speak(); return }
        bell.setOnCompletionListener { it.release(); speak() }
        bell.start()
    }

    fun sayTest() = say(1250.0, "กสิกรไทย")
}
