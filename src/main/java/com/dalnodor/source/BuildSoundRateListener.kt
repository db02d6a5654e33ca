/*
 * Maps seek bar progress to a speech rate of 0.6 plus progress divided by ten, and uses the same
 * formula to label the rate and to save it.
 */
package com.dalnodor.source

import android.widget.SeekBar
import android.widget.TextView

import org.json.JSONObject

// buildSound — kéo thanh tốc độ: cập nhật nhãn, thả tay thì lưu voice_rate
	class BuildSoundRateListener(private val rateTxt: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, v: Int, u: Boolean) {
        // Progress 4 gives 0.6 + 4 / 10.0 = 1.0; dividing by 10.0 keeps the result fractional.
        rateTxt.text = Overlay.rateLabel(0.6 + v / 10.0)
    }

    override fun onStartTrackingTouch(s: SeekBar) {}

    override fun onStopTrackingTouch(s: SeekBar) {
        Overlay.saveSound(
            JSONObject().put("voice_rate", 0.6 + s.progress / 10.0)
        )
    }
}
