/*
 * Three heatmap modes, each carrying an emoji-prefixed display label.
 */
package vn.brareto.algaesmart.ui.screens

enum class Scada3dHeatmap(val label: String) {
    ALGAE("🌿 Tảo"),
    TEMP("🌡️ Nhiệt"),
    PH("💧 pH")
}
