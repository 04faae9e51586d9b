/*
 * Shows the log export controls in a modal bottom sheet. Filters, preview and export progress come
 * from the caller, and every user action goes back through the callbacks unchanged, so the sheet
 * keeps no state of its own.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

/**
 * ModalBottomSheet with the export filters and the export format choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportLogsBottomSheet(
    filters: ExportFilterParams,
    preview: ExportPreviewResponse?,
    isExporting: Boolean,
    onUpdateFilters: (ExportFilterParams) -> Unit,
    onExportFormat: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = LocalAlgaeColors.current
    // Setting skipPartiallyExpanded to true makes the sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet away or tapping outside it calls the same onDismiss that the content
    // receives.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg
    ) {
        // All six arguments pass through as given, so any change to filters or the chosen format
        // reaches the caller only through onUpdateFilters and onExportFormat.
        ExportLogsSheetContent(
            filters = filters,
            preview = preview,
            isExporting = isExporting,
            onUpdateFilters = onUpdateFilters,
            onExportFormat = onExportFormat,
            onDismiss = onDismiss
        )
    }
}
