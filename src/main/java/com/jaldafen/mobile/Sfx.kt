/*
 * Loads each .wav under the sfx asset folder into one shared SoundPool, keyed by its file name
 * without the extension, and plays those sounds on request. init must run before play can produce
 * sound, and calls to init after the first do nothing.
 */
package com.jaldafen.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

// ===== One-shot SFX (SoundPool) =====
object Sfx {
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    var enabled = true
    fun init(ctx: Context) {
        if (pool != null) return
        val p = SoundPool.Builder().setMaxStreams(10)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build()
        pool = p
        val files = ctx.assets.list("sfx") ?: emptyArray()
        for (f in files) if (f.endsWith(".wav")) ctx.assets.openFd("sfx/$f").use { ids[f.removeSuffix(".wav")] = p.load(it, 1) }
    }
    fun play(name: String, vol: Float = 0.8f, rate: Float = 1.0f) {
        if (!enabled) return
        // Unknown names are ignored, and rate is clamped to 0.5–2.
        ids[name]?.let { pool?.play(it, vol, vol, 1, 0, rate.coerceIn(0.5f, 2f)) }
    }
}
