/*
 * Draws pseudo-3D boxes and shadowed text labels onto a Compose canvas. drawIsoPrism builds a box
 * from a top parallelogram with its back edge shifted right, plus a front wall and a right wall,
 * and returns the box's screen bounds. drawCanvasLabel draws centered text through the Android
 * native canvas.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Vẽ một khối hộp lập phương bo xiên isometric (Pseudo 2D Parallelogram Projection)
 */
private fun DrawScope.drawIsoPrism(
    topLeft: Offset,
    width: Float,
    depth: Float,
    height: Float,
    topColor: Color,
    sideColor: Color,
    borderColor: Color,
    selected: Boolean
): Rect {
    val dx = width * 0.26f // Độ bo xiên nghiêng của mặt 3D
    // topLeft is the front-left corner of the base, so the top face is lifted by height. For
    // example, topLeft (0,100) with height 30 gives topY 70.
    val topY = topLeft.y - height
    
    // Đỉnh mặt trên
    val pTopLeft = Offset(topLeft.x + dx, topY)
    // With width 100 and depth 40, dx is 26, so the top corners are (26,70), (126,70), (100,110)
    // and (0,110).
    val pTopRight = Offset(topLeft.x + width + dx, topY)
    val pBottomRight = Offset(topLeft.x + width, topY + depth)
    val pBottomLeft = Offset(topLeft.x, topY + depth)

    // Đỉnh mặt dưới
    val pBotBottomRight = Offset(pBottomRight.x, pBottomRight.y + height)
    val pBotBottomLeft = Offset(pBottomLeft.x, pBottomLeft.y + height)
    val pBotRight = Offset(pTopRight.x, pTopRight.y + height)

    // 1. Vẽ mặt cạnh trước (Side Wall) để tạo khối
    val sidePath = Path().apply {
        moveTo(pBottomLeft.x, pBottomLeft.y)
        lineTo(pBottomRight.x, pBottomRight.y)
        lineTo(pBotBottomRight.x, pBotBottomRight.y)
        lineTo(pBotBottomLeft.x, pBotBottomLeft.y)
        close()
    }
    // The walls are drawn before the top face so that the top face covers their shared edges.
    drawPath(sidePath, color = sideColor)

    // 2. Vẽ mặt cạnh bên (Right Wall) mờ hơn một chút để phân biệt với mặt trước
    val rightSidePath = Path().apply {
        moveTo(pBottomRight.x, pBottomRight.y)
        lineTo(pTopRight.x, pTopRight.y)
        lineTo(pBotRight.x, pBotRight.y)
        lineTo(pBotBottomRight.x, pBotBottomRight.y)
        close()
    }
    drawPath(rightSidePath, color = sideColor.copy(alpha = 0.85f))

    // 3. Vẽ mặt top chính của thiết bị
    val topPath = Path().apply {
        moveTo(pTopLeft.x, pTopLeft.y)
        lineTo(pTopRight.x, pTopRight.y)
        lineTo(pBottomRight.x, pBottomRight.y)
        lineTo(pBottomLeft.x, pBottomLeft.y)
        close()
    }
    drawPath(topPath, color = topColor)
    // Only the top face gets an outline.
    drawPath(topPath, color = borderColor, style = Stroke(width = if (selected) 3.5f else 1.5f))

    // The bounds run from the base-left x to the shifted back-right x, and from topY down to
    // topLeft.y + depth. The example above gives (0,70) to (126,140).
    return Rect(
        left = minOf(pTopLeft.x, pBottomLeft.x),
        top = pTopLeft.y,
        right = maxOf(pTopRight.x, pBottomRight.x),
        bottom = maxOf(pBotBottomLeft.y, pBotBottomRight.y)
    )
}

/**
 * Vẽ văn bản có đổ bóng để nổi trên bề mặt 3D
 */
private fun DrawScope.drawCanvasLabel(text: String, x: Float, y: Float, highlight: Boolean) {
    val paint = android.graphics.Paint().apply {
        color = if (highlight) android.graphics.Color.parseColor("#FDE68A") else android.graphics.Color.WHITE
        textSize = 24f
        isAntiAlias = true
        // y is the text baseline, and with this alignment x is the horizontal center of the text.
        textAlign = android.graphics.Paint.Align.CENTER
        isFakeBoldText = true
        setShadowLayer(4f, 0f, 2f, android.graphics.Color.BLACK)
    }
    // A new Paint is built on every call.
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
}
