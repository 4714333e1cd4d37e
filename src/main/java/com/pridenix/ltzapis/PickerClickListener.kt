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
    val firstBar: SeekBar,
    val secondBar: SeekBar,
    val firstBox: CheckBox,
    val secondBox: CheckBox,
    val ref: Ref.ObjectRef<*>,
) : DialogInterface.OnClickListener {
    override fun onClick(dlg: DialogInterface, which: Int) = activity.onPickerClick(
        group, button, firstBar, secondBar, firstBox, secondBox, ref, dlg, which
    )
}
