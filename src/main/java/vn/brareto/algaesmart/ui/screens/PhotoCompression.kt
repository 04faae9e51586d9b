/*
 * Compresses the image at uri, then deletes deleteFileAfter when it is non-null. If compression
 * throws, the file is not deleted.
 */
package vn.brareto.algaesmart.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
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
