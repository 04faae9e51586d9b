/*
 * Compresses the image at uri, then deletes deleteFileAfter when it is non-null. If compression
 * throws, the file is not deleted.
 */
package vn.brareto.algaesmart.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File

internal fun compressPhotoAndDelete(
    context: Context,
    uri: Uri,
    deleteFileAfter: File?
): Pair<String, ImageBitmap> {
    val result = compressImageUriWithPreview(context, uri)
    deleteFileAfter?.delete()
    return result
}

/** JPEG data URL of the image at uri, with its bitmap as the preview. */
internal fun compressImageUriWithPreview(context: Context, uri: Uri): Pair<String, ImageBitmap> {
    val bmp = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) to bmp.asImageBitmap()
}
