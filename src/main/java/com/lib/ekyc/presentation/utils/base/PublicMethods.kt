package com.lib.ekyc.presentation.utils.base

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object PublicMethods {

    // Writes the bitmap as PNG to the app's private "imageDir" and returns that folder's path.
    fun saveToInternalStorage(bitmapImage: Bitmap, fileName: String, context: Context): String {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, fileName)
        FileOutputStream(file).use { fos ->
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }
        return directory.absolutePath
    }
}
