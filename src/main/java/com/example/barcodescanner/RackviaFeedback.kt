package com.example.barcodescanner

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/** One-shot vibration. No-op if no vibrator. */
@Suppress("DEPRECATION")
fun vibrate(context: Context, durationMs: Long) {
    // Returns silently when the service is missing or not a Vibrator.
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * Plays a ToneGenerator tone, then releases it after the tone has finished so
 * we don't leak the native tone-generator resource.
 */
fun playTone(toneType: Int, durationMs: Int) {
    // Volume 80 on ToneGenerator's 0–100 scale.
    val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
    // startTone returns at once, so release is scheduled on the main looper after the tone.
    tg.startTone(toneType, durationMs)
    // Release after the tone ends (durationMs + a small buffer).
    Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, durationMs + 100L)
}

/** Short vibration for success. */
fun playSuccessFeedback(context: Context) {
    vibrate(context, 120L)
}

/** Error tone + long vibration. */
fun playErrorFeedback(context: Context) {
    // Vibration and tone start together; neither waits for the other.
    vibrate(context, 450L)
    playTone(ToneGenerator.TONE_PROP_NACK, 250)
}
