package com.pridenix.ltzapis

/** Тексты разбора записи после остановки. */
object ReviewLogic {
    /** Тост после записи: где файл и что он ждёт решения «отправить или оставить». */
    fun afterStopToast(saved: Boolean): String =
        if (saved) "✅ Запись в Галерее: DCIM/LT Zapis. Откройте LT Запись — отправить на сервер или оставить"
        else "❌ Запись не сохранилась"
}
