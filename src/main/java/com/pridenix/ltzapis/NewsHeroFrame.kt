/*
 * Sizes the news frame to the largest 9:16 portrait box inside the bounds its parent offers.
 */
package com.pridenix.ltzapis

import android.widget.FrameLayout

class NewsHeroFrame(activity: NewsActivity) : FrameLayout(activity) {
        // вписывает блок в соотношение 9:16 по доступному месту
        override fun onMeasure(w: Int, h: Int) {
            val vw = MeasureSpec.getSize(w); val vh = MeasureSpec.getSize(h)
            var tw = vw; var th = tw * 16 / 9
            if (th > vh) { th = vh; tw = th * 9 / 16 }
            // Both specs are forced to EXACTLY, so the frame reports the trimmed size whatever
            // mode the parent passed.
            super.onMeasure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY))
        }
    }
