package vn.brareto.algaesmart.data

/**
 * Tham số lọc khi xuất dữ liệu.
 */
data class ExportFilterParams(
    val dateFrom: String = "",
    val dateTo: String = "",
    val unitId: String = "",
    val logKind: String = "",
    val stepCode: String = "",
    val lotCode: String = "",
    val query: String = "",
    val sections: Set<String> = setOf("logs", "genealogy", "harvests", "cip", "status")
)
