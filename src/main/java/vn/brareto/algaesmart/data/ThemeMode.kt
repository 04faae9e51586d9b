/*
 * Lists three theme modes, each pairing a display label with an icon.
 */
package vn.brareto.algaesmart.data

enum class ThemeMode(val label: String, val icon: String) {
    OUTDOOR_LIGHT("Ngoài trời (Sáng rõ)", "☀️"),
    SCADA_DARK("Tối SCADA (Lab/Đêm)", "🌙"),
    SYSTEM("Theo máy", "📱");
}
