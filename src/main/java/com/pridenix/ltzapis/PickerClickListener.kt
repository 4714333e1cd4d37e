/*
 * Passes a picker dialog's button press to NewsActivity together with all of that dialog's
 * controls, so their state is read at click time.
 */
package com.pridenix.ltzapis

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

// Кнопка диалога выбора: передаёт состояние полей диалога в NewsActivity.
class PickerClickListener(
    val activity: NewsActivity,
    val group: RadioGroup,
    val button: RadioButton,
    val wpmBar: SeekBar,
    val fontBar: SeekBar,
    val subsBox: CheckBox,
    val camBox: CheckBox,
    val ref: Ref.ObjectRef<Set<Int>>,
) : DialogInterface.OnClickListener {
    /**
     * The Ref.ObjectRef lets the activity see the set's current value, including changes made
     * after this listener was built. which identifies the pressed button.
     */
    override fun onClick(dlg: DialogInterface, which: Int) = activity.onPickerClick(
        group, button, wpmBar, fontBar, subsBox, camBox, ref, dlg, which
    )
}
