/*
 * Pairs a local file with its MIME type and display name.
 */
package vn.brareto.algaesmart.data

import java.io.File

data class DownloadedExportFile(
    val file: File,
    val mimeType: String,
    val displayName: String,
)
