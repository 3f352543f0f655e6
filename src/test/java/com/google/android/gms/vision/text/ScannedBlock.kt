package com.google.android.gms.vision.text

import android.util.SparseArray

/** A recognised text block with the given text (the recogniser itself needs Google Play services). */
class ScannedBlock(private val text: String) : TextBlock(SparseArray()) {
    override fun getValue(): String = text
}
