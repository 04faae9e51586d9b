/*
 * A UI event is either a snackbar message, which is not an error by default, or an export file to
 * share.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.DownloadedExportFile

sealed interface UiEvent {
    data class Snackbar(val message: String, val isError: Boolean = false) : UiEvent
    data class ShareExport(val file: DownloadedExportFile) : UiEvent
}
