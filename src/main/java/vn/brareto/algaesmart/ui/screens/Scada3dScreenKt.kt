/*
 * Renders an isometric farm scene onto a Compose DrawScope, with a gradient background, a grid, a
 * diamond deck, four raceways, three HPBR and three VPBR prisms, an optional roof, an optional
 * shade screen and a fixed auxiliary block. Coordinates are fractions of the canvas width and
 * height, so the layout scales with the canvas. Each selectable prism's returned bounds go into a
 * fresh hit-box list, which is published through a shared MutableState once drawing ends. Fill
 * colors come from colorForUnit, which maps the chosen heatmap metric of each unit to one of three
 * color bands.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit

/**
 * Reads and writes pass straight through to the state's value, so assigning it is an ordinary
 * MutableState write that snapshot readers observe.
 */
private var MutableState<List<IsoUnitHitBox>>.hitBoxes: List<IsoUnitHitBox>
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Paint order matters because each shape covers the ones drawn before it: the roof and shade are
 * drawn over the raceways and HPBR units. Hit boxes are collected locally and assigned in one step
 * at the end.
 */
private fun drawFarmCanvas(
    canvas: androidx.compose.ui.graphics.drawscope.DrawScope,
    units: Map<String, ScadaUnit>,
    heatmap: Scada3dHeatmap,
    shadePct: Int,
    xrayRoof: Boolean,
    selectedUnitId: String?,
    hitBoxesDelegate: MutableState<List<IsoUnitHitBox>>
) {
    val w = canvas.size.width
    val h = canvas.size.height
    val newBoxes = mutableListOf<IsoUnitHitBox>()

    // 1. Background gradient
    canvas.drawRect(
        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(Color(0xFF0A1D33), Color(0xFF06111F))
        )
    )

    // 2. Draw grid lines
    val gridLineColor = Color(0x2238BDF8)
    // Nine horizontal lines run from 12% to 100% of the height in 11% steps; i = 8 gives 0.12 +
    // 0.88 = 1.0.
    for (i in 0..8) {
        val yDraw = h * (0.12f + i * 0.11f)
        canvas.drawLine(
            color = gridLineColor,
            start = Offset(0f, yDraw),
            end = Offset(w, yDraw),
            strokeWidth = 1f
        )
    }
    // Nine vertical lines at each eighth of the width, from x = 0 to x = w, starting where the top
    // horizontal line sits.
    for (i in 0..8) {
        val xDraw = (i / 8f) * w
        canvas.drawLine(
            color = gridLineColor,
            start = Offset(xDraw, h * 0.12f),
            end = Offset(xDraw, h),
            strokeWidth = 1f
        )
    }

    // 3. Draw Ground Deck
    val deckPath = androidx.compose.ui.graphics.Path().apply {
        // The four corners are left, top, right and bottom. The fill is drawn before the outline
        // so the border stays visible.
        moveTo(w * 0.03f, h * 0.44f)
        lineTo(w * 0.50f, h * 0.14f)
        lineTo(w * 0.98f, h * 0.47f)
        lineTo(w * 0.50f, h * 0.94f)
        close()
    }
    canvas.drawPath(deckPath, Color(0xFF0E2439))
    canvas.drawPath(deckPath, Color(0xFF234B72), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f))

    // 4. Draw 4 raceways (Raceway_1 to Raceway_4)
    val raceways = listOf("Raceway_1", "Raceway_2", "Raceway_3", "Raceway_4")
    // Each raceway moves 6.8% of the width right and 11.2% of the height down per index; idx 3
    // starts at x = w·0.284, y = h·0.766. An id missing from units gives null data, which is drawn
    // in the no-data color.
    raceways.forEachIndexed { idx, id ->
        val data = units[id]
        val baseX = w * (0.08f + idx * 0.068f)
        val baseY = h * (0.43f + idx * 0.112f)
        val unitWidth = w * 0.255f
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId

        val rect = canvas.drawIsoPrism(
            topLeft = Offset(baseX, baseY),
            width = unitWidth,
            depth = h * 0.064f,
            height = 18f,
            topColor = color,
            sideColor = color.copy(alpha = 0.65f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF94A3B8),
            selected = isSelected
        )
        // The hit list follows draw order: raceways, then HPBR, then VPBR.
        newBoxes.add(IsoUnitHitBox(id, rect))

        // Label text
        val labelText = "RW${idx + 1} · OD ${data?.telemetry?.od?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—"}"
        canvas.drawCanvasLabel(labelText, rect.center.x, rect.center.y + 4f, isSelected)
    }

    // 5. Draw roof unless the x-ray view is on
    if (!xrayRoof) {
        val roofBoundary = androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.05f, h * 0.39f)
            lineTo(w * 0.38f, h * 0.27f)
            lineTo(w * 0.61f, h * 0.67f)
            lineTo(w * 0.28f, h * 0.87f)
            close()
        }
        canvas.drawPath(roofBoundary, Color(0x187DD3FC))
        canvas.drawPath(roofBoundary, Color(0x6638BDF8), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f))
    }

    // 6. Draw HPBR units (HP)
    val blowers = listOf("HPBR_1", "HPBR_2", "HPBR_3")
    // Each HPBR prism moves 5.5% of the width right and 7.2% of the height down per index.
    blowers.forEachIndexed { idx, id ->
        val data = units[id]
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId
        val rect = canvas.drawIsoPrism(
            topLeft = Offset(w * (0.41f + idx * 0.055f), h * (0.22f + idx * 0.072f)),
            width = w * 0.165f,
            depth = h * 0.036f,
            height = 14f,
            topColor = color,
            sideColor = color.copy(alpha = 0.68f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF38BDF8),
            selected = isSelected
        )
        newBoxes.add(IsoUnitHitBox(id, rect))

        val label = "HP${idx + 1}"
        canvas.drawCanvasLabel(label, rect.center.x, rect.center.y + 4f, isSelected)
    }

    // 7. Draw VPBR units (VP)
    val pumps = listOf("VPBR_1", "VPBR_2", "VPBR_3")
    pumps.forEachIndexed { idx, id ->
        val data = units[id]
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId
        val rect = canvas.drawIsoPrism(
            topLeft = Offset(w * (0.73f + idx * 0.066f), h * (0.31f + idx * 0.072f)),
            width = w * 0.068f,
            depth = h * 0.044f,
            height = 44f, // Tall vertical boxes
            topColor = color,
            sideColor = color.copy(alpha = 0.72f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF6EE7B7),
            selected = isSelected
        )
        newBoxes.add(IsoUnitHitBox(id, rect))

        val label = "VP${idx + 1}"
        // VPBR prisms are narrow and tall, so their label sits 7px above the prism's top instead
        // of at its center.
        canvas.drawCanvasLabel(label, rect.center.x, rect.top - 7f, isSelected)
    }

    // 8. Draw Canvas Shade Screen if active
    if (shadePct > 0 && !xrayRoof) {
        val shadeCoverage = shadePct / 100f
        // Draw covering from Left to Right up to ShadeCoverage percent
        val startX = w * 0.40f
        // The right edge reaches as far as 54% of the width past startX. At shadePct 50, the
        // coverage is 0.5, endX = w·0.67, and the top-right corner falls at y = h·0.265.
        val endX = w * 0.40f + (w * 0.54f * shadeCoverage)
        val path = androidx.compose.ui.graphics.Path().apply {
            moveTo(startX, h * 0.17f)
            lineTo(endX, (shadeCoverage * 0.19f + 0.17f) * h)
            lineTo(endX - w * 0.09f, (shadeCoverage * 0.21f + 0.35f) * h)
            lineTo(startX - w * 0.05f, h * 0.35f)
            close()
        }
        canvas.drawPath(path, Color(0x52062B22))
        
        // Draw some rib details on canvas shader
        val shadeRibs = (shadeCoverage * 4).roundToInt().coerceAtLeast(1)
        for (i in 1..shadeRibs) {
            // Ribs sit at i/(n+1) along both slanted edges, so they are spaced evenly and each rib
            // joins the top edge to the bottom edge.
            val lfactor = i.toFloat() / (shadeRibs + 1)
            val rxTop = startX + (endX - startX) * lfactor
            val ryTop = h * (shadeCoverage * 0.19f * lfactor + 0.17f)
            val rxBot = startX - w * 0.05f + (endX - w * 0.09f - (startX - w * 0.05f)) * lfactor
            val ryBot = h * (shadeCoverage * 0.21f * lfactor + 0.35f)
            canvas.drawLine(
                color = Color(0x6610B981),
                start = Offset(rxTop, ryTop),
                end = Offset(rxBot, ryBot),
                strokeWidth = 1.2f
            )
        }
        // The border is stroked last so it lies over the ribs.
        canvas.drawPath(path, Color(0xCC10B981), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)) // Border
    }

    // 9. Auxiliary block for the 80L columns and seed culture
    val auxRect = canvas.drawIsoPrism(
        topLeft = Offset(w * 0.65f, h * 0.78f),
        width = w * 0.23f,
        depth = h * 0.082f,
        height = 22f,
        topColor = Color(0xFF0F766E),
        sideColor = Color(0xFF115E59),
        borderColor = Color(0xFF2DD4BF),
        selected = false
    )
    canvas.drawCanvasLabel("4 Trụ 80L & Giống", auxRect.center.x, auxRect.center.y + 4f, false)

    // The whole list is replaced in one write, so boxes from earlier draws do not remain.
    hitBoxesDelegate.hitBoxes = newBoxes
}

/**
 * A missing unit and a stopped unit both take priority over the heatmap. A missing reading falls
 * back to a value in the lowest band: OD 0.80 is sparse, temp 28.5 is cool, and pH 7.6 is normal.
 * The thresholds are inclusive, so an OD of exactly 1.50 counts as dense.
 */
private fun colorForUnit(unit: ScadaUnit?, heatmap: Scada3dHeatmap): Color {
    if (unit == null) return Color(0xFF1E3A5F) // no unit data
    if (unit.stopped) return Color(0xFF7F1D1D) // OFF state frame
    return when (heatmap) {
        Scada3dHeatmap.ALGAE -> {
            val od = unit.telemetry.od ?: 0.80
            when {
                od >= 1.50 -> Color(0xFF047857) // Dense
                od >= 1.10 -> Color(0xFF059669) // Moderate
                else -> Color(0xFF10B981)      // Sparse
            }
        }
        Scada3dHeatmap.TEMP -> {
            val temp = unit.telemetry.temp ?: 28.50
            when {
                temp >= 32.5 -> Color(0xFFDC2626) // Hot
                temp >= 30.0 -> Color(0xFFD97706) // Warm
                else -> Color(0xFF0284C7)       // Cool
            }
        }
        Scada3dHeatmap.PH -> {
            val ph = unit.telemetry.ph ?: 7.60
            when {
                ph >= 9.0 -> Color(0xFF7C3AED) // Very alkaline
                ph >= 8.2 -> Color(0xFF0284C7) // Alkaline
                else -> Color(0xFF059669)      // Normal
            }
        }
    }
}
