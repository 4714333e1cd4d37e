/*
 * Refreshes a label from a SeekBar by handing both views to showPickerWpm whenever progress
 * changes; touch events do nothing.
 */
package com.pridenix.ltzapis

import android.widget.SeekBar
import android.widget.TextView

// Обновляет подпись ползунка при изменении значения.
class PickerWpmListener(
    private val label: TextView,
    private val bar: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Ignores u, so setProgress calls refresh the label too.
     */
    override fun onProgressChanged(c: SeekBar, p: Int, u: Boolean) = showPickerWpm(label, bar)
    override fun onStartTrackingTouch(c: SeekBar) = Unit
    override fun onStopTrackingTouch(c: SeekBar) = Unit
}
