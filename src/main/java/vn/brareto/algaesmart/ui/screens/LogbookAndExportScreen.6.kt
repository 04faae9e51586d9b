/*
 * Keeps the export sheet's filter logic. A remembered preset label records which date-range choice
 * is active, and local helpers turn each choice into a copy of the incoming ExportFilterParams
 * passed to onUpdateFilters. The caller owns the filters; this composable only keeps the label
 * across recompositions.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse

@Composable
fun ExportLogsSheetContent(
    filters: ExportFilterParams,
    preview: ExportPreviewResponse?,
    isExporting: Boolean,
    onUpdateFilters: (ExportFilterParams) -> Unit,
    onExport: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts at "7D" whatever dates the incoming filters hold.
    var activePreset by remember { mutableStateOf("7D") }
    val dateFmt = remember { DateTimeFormatter.ISO_LOCAL_DATE }

    // "ALL" clears the date range; the other presets span from N days ago to today.
    fun allPresetSelected() {
        activePreset = "ALL"
        onUpdateFilters(filters.copy(startDate = "", endDate = ""))
    }

    fun sevenDaysPresetSelected() {
        activePreset = "7D"
        // With today as the 10th of a month, minusDays(7) yields a range from the 3rd to the 10th,
        // written as ISO yyyy-MM-dd.
        val today = LocalDate.now()
        onUpdateFilters(filters.copy(
            startDate = today.minusDays(7).format(dateFmt),
            endDate = today.format(dateFmt)
        ))
    }

    fun thirtyDaysPresetSelected() {
        activePreset = "30D"
        val today = LocalDate.now()
        onUpdateFilters(filters.copy(
            startDate = today.minusDays(30).format(dateFmt),
            endDate = today.format(dateFmt)
        ))
    }

    // Only one bound changes, so after a preset the other preset date stays.
    fun customFromChanged(value: String) {
        activePreset = "CUSTOM"
        onUpdateFilters(filters.copy(startDate = value))
    }

    fun customToChanged(value: String) {
        activePreset = "CUSTOM"
        onUpdateFilters(filters.copy(endDate = value))
    }

    fun searchChanged(value: String) {
        // Trimming sends "  pond " as "pond". Search never changes the active preset.
        onUpdateFilters(filters.copy(searchText = value.trim()))
    }

}
