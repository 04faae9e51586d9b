/*
 * Defines the main tabs in order, each pairing a label with a short label.
 */
package vn.brareto.algaesmart.viewmodel

enum class MainTab(val label: String, val shortLabel: String) {
    PROCESS("Quy trình", "Quy trình"),
    SCADA("SCADA", "SCADA"),
    GENEALOGY("Nguồn gốc", "Nguồn gốc"),
    LOGBOOK("Nhật ký", "Nhật ký"),
    MORE("Khác", "Khác")
}
