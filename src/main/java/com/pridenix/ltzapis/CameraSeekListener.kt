/*
 * Turns slider progress into an exposure value, stores it in the activity's camera settings,
 * applies it to the camera and refreshes the label.
 */
package com.pridenix.ltzapis

import android.widget.SeekBar
import android.widget.TextView

// Ползунок EV: при движении пользователем сохраняет и применяет экспозицию, затем обновляет подпись.
class CameraSeekListener(
    private val ok: Boolean,
    private val activity: MainActivity,
    private val lo: Int?,
    private val step: Float,
    private val evText: TextView,
    private val bar: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * EV is written only for user moves while ok is set, and lo must then be non-null. For
     * example, lo=-6, p=4 and step=0.5 give -1.0. The label is redrawn on every change.
     */
    override fun onProgressChanged(c:SeekBar, p:Int, u:Boolean) { if(u&&ok){ activity.camSet.ev = (lo!! + p)*step; activity.applyEv() }; activity.cameraSettingsShowEv(evText, ok, lo, bar, step) }
    override fun onStartTrackingTouch(c:SeekBar)=Unit; override fun onStopTrackingTouch(c:SeekBar)=Unit
}
