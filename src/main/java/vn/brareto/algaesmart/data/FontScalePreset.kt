/*
 * Font size presets, each pairing a display label with a scale multiplier.
 */
package vn.brareto.algaesmart.data

/**
 * Preset cỡ chữ: nhãn hiển thị và hệ số phóng.
 */
enum class FontScalePreset(val label: String, val factor: Float) {
    NORMAL("Chuẩn", 1.0f),
    LARGE("Lớn (+15%)", 1.15f),
    XLARGE("Rất lớn (+30%)", 1.3f);
}
