/*
 * Shows a lot's lineage detail in a modal bottom sheet themed with the app's card background. All
 * content and actions are handed to GenealogyDetailContent.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import vn.brareto.algaesmart.data.GenealogyLot
import vn.brareto.algaesmart.data.LotLineageDetailResponse
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

/**
 * Passes only the lot's code to the callback, so the caller gets no other lot fields.
 */
private fun openGenealogyLot(onOpenLot: (String) -> Unit, lot: GenealogyLot) {
    onOpenLot(lot.lotCode)
}

@Composable
fun GenealogyDetailBottomSheet(
    detail: LotLineageDetailResponse,
    onDismiss: () -> Unit,
    onNavigateLot: (String) -> Unit,
    onExportLotDossier: (String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.cardBg,
    ) {
        // onDismiss also goes to the content, so a close action inside it ends in the same
        // callback as swiping or tapping outside the sheet.
        GenealogyDetailContent(
            detail = detail,
            onDismiss = onDismiss,
            onNavigateLot = onNavigateLot,
            onExportLotDossier = onExportLotDossier,
        )
    }
}
