/*
 * Holds the stateless rules behind the MES screens: it parses operator-typed numbers, turns
 * station, mode, morphology, severity and health codes into Vietnamese labels, gates actions with
 * validators, and computes dosage, nutrient and pH-drift values. Validators return a
 * ValidationResult whose message is shown as is, so callers branch on valid rather than catching
 * exceptions. Station ids are matched case-insensitively against KNOWN_STATION_IDS and returned in
 * their canonical casing. Messages that contain numbers get them from formatDecimal, so they
 * always use a dot separator whatever the device locale.
 */
package vn.brareto.algaesmart.data

import java.net.URI
import java.util.Locale

/**
 * Pure domain rules for the MES screens. Every validator returns a
 * human-readable Vietnamese message instead of throwing.
 */
object MesDomainRules {

    /** Canonical station id whitelist. */
    val KNOWN_STATION_IDS: Set<String> = setOf(
        "SEED_1L_POOL", "CARBOY_20L_POOL",
        "HPBR_1", "HPBR_2", "HPBR_3",
        "Raceway_1", "Raceway_2", "Raceway_3", "Raceway_4",
        "VPBR_1", "VPBR_2", "VPBR_3",
        "TR_80L_1", "TR_80L_2", "TR_80L_3", "TR_80L_4",
    )

    /** Vietnamese operator-facing station labels keyed by system_id. */
    private val STATION_LABELS = mapOf(
        "SEED_1L_POOL" to "Phòng Giống 1L",
        "CARBOY_20L_POOL" to "Kệ Carboy 20L",
        "HPBR_1" to "Ống ngang HPBR 1",
        "HPBR_2" to "Ống ngang HPBR 2",
        "HPBR_3" to "Ống ngang HPBR 3",
        "Raceway_1" to "Bể Raceway 1",
        "Raceway_2" to "Bể Raceway 2",
        "Raceway_3" to "Bể Raceway 3",
        "Raceway_4" to "Bể Raceway 4",
        "VPBR_1" to "Trụ đứng VPBR 1",
        "VPBR_2" to "Trụ đứng VPBR 2",
        "VPBR_3" to "Trụ đứng VPBR 3",
        "TR_80L_1" to "Trụ Lipid 80L #1",
        "TR_80L_2" to "Trụ Lipid 80L #2",
        "TR_80L_3" to "Trụ Lipid 80L #3",
        "TR_80L_4" to "Trụ Lipid 80L #4",
    )

    /** Locale-safe number parser: trims, accepts "," as decimal separator. */
    fun parseLocaleDouble(raw: String?): Double? {
        // A comma becomes a dot, so "1,5" gives 1.5, but "1.234,5" becomes "1.234.5" and returns
        // null. A null input becomes the empty string here.
        val txt = raw?.trim().orEmpty().replace(',', '.')
        if (txt.isEmpty()) return null
        val value = txt.toDoubleOrNull() ?: return null
        return if (value.isFinite()) value else null
    }

    /** Blank is accepted; otherwise the text must parse as a finite number. */
    fun isValidOptionalNumber(raw: String?): Boolean {
        // Blank counts as valid, so an optional field passes; only text that parseLocaleDouble
        // rejects fails.
        if (raw.isNullOrBlank()) return true
        return parseLocaleDouble(raw) != null
    }

    /**
     * Looks up the label with a case-insensitive linear scan; an unknown id keeps its own casing
     * with underscores turned to spaces, so "tr_80l_9" becomes "tr 80l 9".
     */
    fun friendlyStationName(unitId: String): String =
        STATION_LABELS.entries.find { it.key.equals(unitId, ignoreCase = true) }?.value
            ?: unitId.replace('_', ' ')

    /**
     * uppercase() is locale-invariant, so matching ignores case; unknown modes come back unchanged
     * in their original casing. The two label mappers below work the same way.
     */
    fun friendlyModeLabel(mode: String): String = when (mode.uppercase()) {
        "AUTO" -> "Tự động"
        "MANUAL" -> "Thủ công"
        else -> mode
    }

    fun friendlyMorphologyLabel(status: String): String = when (status.uppercase()) {
        "NORMAL" -> "Tế bào tốt"
        "CONTAM_WARN" -> "Cảnh báo tạp"
        "CRITICAL" -> "Nhiễm nặng"
        else -> status
    }

    fun friendlySeverityLabel(severity: String): String = when (severity.uppercase()) {
        "WARN", "WARNING" -> "Cảnh báo"
        "CRITICAL", "DANGER", "ERROR" -> "Nguy hiểm"
        "INFO" -> "Thông tin"
        else -> severity
    }

    /** Health mapping for operator-facing health badges. */
    fun friendlyHealthLabel(health: String, stopped: Boolean): String = when {
        // Being stopped takes precedence over any health value, so a stopped CRITICAL unit still
        // shows the stopped label.
        stopped -> "ĐANG DỪNG"
        health.equals("CRITICAL", true) -> "NGUY HIỂM"
        health.equals("WARN", true) || health.equals("WARNING", true) -> "CẢNH BÁO"
        health.equals("HARVEST_READY", true) -> "SẴN THU HOẠCH"
        else -> "ỔN ĐỊNH"
    }

    /**
     * A valid result always carries a null message in this object; invalid results always carry a
     * message.
     */
    data class ValidationResult(val valid: Boolean, val errorMessage: String? = null)

    /**
     * Only these exact lowercase hosts may use plain http; the host is lowercased before it is
     * compared.
     */
    private val ALLOWED_CLEARTEXT_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

    /** Server must be HTTPS (cleartext allowed only for local development hosts). */
    fun validateServerUrl(raw: String): ValidationResult {
        val candidate = raw.trim().trimEnd('/')
        if (candidate.isEmpty()) {
            return ValidationResult(false, "Vui lòng nhập địa chỉ máy chủ (VD: https://mes-server.example).")
        }
        /**
         * The URI constructor throws on malformed syntax such as spaces, and any failure here
         * becomes an invalid result rather than an exception.
         */
        val parsed = try {
            URI(candidate)
        } catch (_: Throwable) {
            return ValidationResult(false, "Địa chỉ máy chủ không hợp lệ.")
        }
        val scheme = parsed.scheme?.lowercase().orEmpty()
        val host = parsed.host?.lowercase().orEmpty()
        /**
         * Text without a scheme, such as "mes.example", parses with a null host and is rejected
         * here as missing a domain, before the scheme check.
         */
        if (host.isBlank()) {
            return ValidationResult(false, "Thiếu tên miền máy chủ hợp lệ.")
        }
        if (scheme == "https") return ValidationResult(true)
        if (scheme == "http" && host in ALLOWED_CLEARTEXT_HOSTS) return ValidationResult(true)
        return ValidationResult(
            false,
            "BẢO MẬT: Chỉ cho phép kết nối mã hóa HTTPS (trừ localhost phát triển). Không dùng HTTP thường!",
        )
    }

    /**
     * Locale.US fixes the dot separator; digits 0 gives "%.0f", and 3.14159 with the default 2
     * gives "3.14".
     */
    fun formatDecimal(value: Double, digits: Int = 2): String =
        "%.${digits}f".format(Locale.US, value)

    /**
     * Extract a known `system_id` from QR / URL payloads so operators can scan a
     * station barcode or a web link carrying `?unit=<id>` and jump straight to
     * execution. Returns null when no known station id can be read.
     */
    fun parseStationIdFromQr(rawText: String?): String? {
        val text = rawText?.trim().orEmpty()
        if (text.isEmpty()) return null
        // A bare station id, whatever its case, is the fastest match and returns the canonical
        // spelling.
        val direct = KNOWN_STATION_IDS.find { it.equals(text, ignoreCase = true) }
        if (direct != null) return direct
        // Matches unit, system_id or station as a query parameter, case-insensitively, and
        // captures only letters, digits, underscore and hyphen.
        val queryKey = Regex(
            "(?:[?&](?:unit|system_id|station)=)([A-Za-z0-9_\\-]+)",
            RegexOption.IGNORE_CASE,
        ).find(text)
        // Once a query key is found, its value decides the result: an unknown value returns null
        // without trying the last path segment.
        if (queryKey != null) {
            val candidate = queryKey.groupValues[1]
            return KNOWN_STATION_IDS.find { it.equals(candidate, ignoreCase = true) }
        }
        // Falls back to the last path segment without its query or fragment, so
        // ".../station/HPBR_2#x" yields "HPBR_2".
        val lastSegment = text.substringAfterLast('/').substringBefore('?').substringBefore('#')
        return KNOWN_STATION_IDS.find { it.equals(lastSegment, ignoreCase = true) }
    }

    /** Biosecurity: residual chlorine must be ≤ 0.05 ppm AND user must confirm thiosulfate neutralization. */
    fun validateBiosecurityChlorine(
        thiosulfateNeutralized: Boolean,
        chlorineResidualPpm: Double?,
        contextLabel: String = "cấy giống / nạp tảo",
    ): ValidationResult {
        // Confirmation of neutralization is checked first, so a missing confirmation is reported
        // even when a ppm value is also missing.
        if (!thiosulfateNeutralized) {
            return ValidationResult(
                false,
                "KHÓA AN TOÀN SINH HỌC: Bắt buộc xác nhận đã trung hòa bằng Natri Thiosunphat (Na₂S₂O₃) trước khi $contextLabel!",
            )
        }
        val ppm = chlorineResidualPpm
        // Zero is accepted as a real reading; null, NaN and negative values mean no usable
        // measurement.
        if (ppm == null || ppm.isNaN() || ppm < 0.0) {
            return ValidationResult(false, "Vui lòng nhập chỉ số Clo dư đo thực tế (ppm, giá trị ≥ 0).")
        }
        // The limit is inclusive: 0.05 passes and 0.06 is blocked. Positive infinity is also
        // blocked here.
        if (ppm > 0.05) {
            return ValidationResult(
                false,
                "KHÓA AN TOÀN SINH HỌC: Clo dư đang là ${formatDecimal(ppm, 2)} ppm (> 0.05 ppm). Bổ sung Thiosunphat cho tới khi Clo dư = 0 ppm!",
            )
        }
        return ValidationResult(true)
    }

    /** Lipid inoculation gate: target column must have completed thiosulfate neutralization. */
    fun validateLipidColumnReady(
        columnId: String,
        lipidRuns: List<LipidRunSummary>,
    ): ValidationResult {
        // A blank id is reported before the list is searched.
        if (columnId.isBlank()) {
            return ValidationResult(false, "Vui lòng chọn Trụ tích lũy Lipid 80L đích.")
        }
        // A column that is absent from lipidRuns passes; only a matching entry whose
        // thiosulfateNeutralized equals 0 blocks inoculation.
        val column = lipidRuns.find { it.columnId.equals(columnId, ignoreCase = true) }
        if (column != null && column.thiosulfateNeutralized == 0) {
            return ValidationResult(
                false,
                "KHÓA AN TOÀN TRỤ 80L: ${friendlyStationName(columnId)} chưa hoàn tất trung hòa Thiosunphat (Clo dư = 0 ppm)! Hãy hoàn tất CIP ở bước B10 trước khi nạp tảo cô đặc.",
            )
        }
        return ValidationResult(true)
    }

    /** Drying gate: operator must enter measured temperature and stay below warning threshold. */
    fun validateDryingTemperature(dryingTempC: Double?, maxTempC: Double = 50.0): ValidationResult {
        val temp = dryingTempC
        // Zero or below is treated as no reading entered, not as a temperature that is too low.
        if (temp == null || temp.isNaN() || temp <= 0.0) {
            return ValidationResult(false, "Vui lòng nhập nhiệt độ sấy thực tế (°C).")
        }
        // The bound is strict: with the default 50.0, 49.9 passes and 50.0 is rejected.
        if (temp >= maxTempC) {
            return ValidationResult(
                false,
                "CẢNH BÁO NHIỆT SẤY: Nhiệt độ ${formatDecimal(temp, 1)}°C vượt ngưỡng an toàn (< ${formatDecimal(maxTempC, 0)}°C qua đêm)!",
            )
        }
        return ValidationResult(true)
    }

    /** Harvest weights: fresh weight always required; dry weight required when the step needs it. */
    fun validateHarvestWeights(
        freshKg: Double?,
        dryKg: Double?,
        requiresDry: Boolean,
    ): ValidationResult {
        val fresh = freshKg
        // Fresh weight is required on every call, whatever requiresDry says.
        if (fresh == null || fresh <= 0.0) {
            return ValidationResult(false, "Vui lòng nhập Khối lượng tảo tươi thực tế (> 0 kg).")
        }
        // When requiresDry is false, dryKg is ignored entirely, even if it holds a value.
        if (requiresDry) {
            val dry = dryKg
            if (dry == null || dry <= 0.0) {
                return ValidationResult(false, "Vui lòng nhập Khối lượng sinh khối khô thực tế (> 0 kgDW).")
            }
            // A dry weight equal to the fresh weight is allowed; only a strictly greater dry
            // weight fails.
            if (dry > fresh) {
                return ValidationResult(
                    false,
                    "Khối lượng khô (${formatDecimal(dry, 2)} kg) không thể lớn hơn khối lượng tươi (${formatDecimal(fresh, 2)} kg).",
                )
            }
        }
        return ValidationResult(true)
    }

    /** Percentage must lie above 0 and at most 100. */
    fun validatePercentage(value: Double?, label: String): ValidationResult {
        val pct = value
        // The range is open at 0 and closed at 100, so 0.5 passes and 100 passes, but 0 and 100.1
        // fail.
        if (pct == null || pct <= 0.0 || pct > 100.0) {
            return ValidationResult(false, "$label phải nằm trong khoảng 1% – 100%.")
        }
        return ValidationResult(true)
    }

    /** The action must trace back to a chosen source lot. */
    fun validateSeedOrigin(sourceLotCode: String?, actionLabel: String): ValidationResult {
        // Blank codes such as "  " count as missing, just like null.
        return if (sourceLotCode.isNullOrBlank()) {
            ValidationResult(
                false,
                "TRUY XUẤT NGUỒN GỐC: Vui lòng chọn Lô giống / nguồn đầu vào trước khi $actionLabel.",
            )
        } else {
            ValidationResult(true)
        }
    }

    /**
     * Assess pH drift between the hand-held pH reading and the SCADA/RS485 probe.
     * Returns null when either reading is missing (skip the drift block).
     * Warning when |Δ| > 0.25.
     */
    fun assessPhDrift(handPh: Double?, scadaPh: Double?): PhDriftAssessment? {
        // Null means one reading is absent, so the caller hides the drift block instead of showing
        // a result.
        if (handPh == null || scadaPh == null || handPh.isNaN() || scadaPh.isNaN()) return null
        // Rounds to two decimals before comparing, using kotlin.math.round, which rounds exact
        // ties to the even integer. Example: 7.10 − 7.30 gives −0.2000000000000002, which rounds
        // to −0.2.
        val roundedDelta = kotlin.math.round((handPh - scadaPh) * 100.0) / 100.0
        val absDelta = kotlin.math.abs(roundedDelta)
        // The threshold is strict, so a rounded gap of exactly 0.25 is not a warning.
        val warning = absDelta > 0.25
        // Only non-negative deltas get an explicit "+", because formatDecimal already prints the
        // minus sign; a zero delta shows "+0.00".
        val sign = if (roundedDelta >= 0) "+" else ""
        val label = if (warning) {
            "⚠ Lệch pH $sign${formatDecimal(roundedDelta)} (> 0.25) — Cần hiệu chuẩn đầu dò RS485!"
        } else {
            "✓ pH khớp RS485 ($sign${formatDecimal(roundedDelta)} ≤ 0.25)"
        }
        // Example: hand 7.60 against probe 7.30 gives delta 0.3, absDelta 0.3 and a warning
        // labelled "+0.30".
        return PhDriftAssessment(roundedDelta, absDelta, warning, label)
    }

    /**
     * delta is hand minus probe, rounded to two decimals; absDelta is its magnitude and is the
     * value compared with 0.25.
     */
    data class PhDriftAssessment(
        val delta: Double,
        val absDelta: Double,
        val isWarning: Boolean,
        val label: String,
    )

    /**
     * Chemistry calculator for CIP soaks.
     * Target default 100 ppm TCCA; volume factor scales the soaked fraction of the unit.
     */
    fun computeChemicalDosage(
        unitVolumeL: Double,
        volumeFactor: Double = 1.0,
        tccaPpm: Double = 100.0,
        thiosulfatePpm: Double = 0.0,
    ): DosageSpec {
        /**
         * The volume factor is floored at 0.05 and the result at 1 L, so a zero or negative volume
         * still gives a 1 L soak.
         */
        val soaked = (unitVolumeL * volumeFactor.coerceAtLeast(0.05)).coerceAtLeast(1.0)
        /**
         * Reading ppm as mg per litre, ppm × litres ÷ 1000 gives grams, rounded to 0.1 g. Example:
         * 4000 L × 0.5 = 2000 L, at 100 ppm this is 200.0 g.
         */
        val tccaGrams = kotlin.math.round(tccaPpm.coerceAtLeast(0.0) * soaked / 1000.0 * 10.0) / 10.0
        /**
         * The thiosulfate dose defaults to 0 ppm, so it is 0.0 g unless the caller passes a
         * target.
         */
        val thiosulfateGrams = kotlin.math.round(thiosulfatePpm.coerceAtLeast(0.0) * soaked / 1000.0 * 10.0) / 10.0
        return DosageSpec(
            soakVolumeL = soaked,
            tccaGrams = tccaGrams,
            thiosulfateGrams = thiosulfateGrams,
        )
    }

    /**
     * soakVolumeL is the volume after flooring, which may be larger than unit volume × factor.
     */
    data class DosageSpec(
        val soakVolumeL: Double,
        val tccaGrams: Double,
        val thiosulfateGrams: Double,
    )

    /**
     * Scale the 25% MT baseline recipe (NaHCO₃ 1.2 kg, NaNO₃ 0.35 kg, A5 0.15 L)
     * linearly.
     */
    fun computeNutrientRecipe(pct: Double): NutrientRecipe {
        /**
         * Out-of-range input is clamped rather than rejected, so 0 is treated as 1% and 150 as
         * 100%.
         */
        val safePct = pct.coerceIn(1.0, 100.0)
        /**
         * The baseline quantities belong to 25%, so 50% doubles them: 2.4 kg, 0.7 kg and 0.3 L,
         * each rounded to 0.01.
         */
        val factor = safePct / 25.0
        return NutrientRecipe(
            pct = safePct,
            nahco3Kg = kotlin.math.round(1.2 * factor * 100.0) / 100.0,
            nano3Kg = kotlin.math.round(0.35 * factor * 100.0) / 100.0,
            a5Liters = kotlin.math.round(0.15 * factor * 100.0) / 100.0,
        )
    }

    /**
     * pct holds the clamped percentage actually used, which may differ from what the caller
     * passed.
     */
    data class NutrientRecipe(
        val pct: Double,
        val nahco3Kg: Double,
        val nano3Kg: Double,
        val a5Liters: Double,
    )

    /**
     * Translate wizard SCADA override labels into backend-canonical device ids.
     * Primary motion uses the unit's own actuator, falling back to PADDLEWHEEL.
     */
    fun resolveScadaOverrideDevice(unit: ScadaUnit, controlType: String): String =
        when (controlType.uppercase()) {
            "PRIMARY" -> unit.primaryActuator?.takeIf { it.isNotBlank() } ?: "PADDLEWHEEL"
            "CO2" -> "V-CO2"
            "CHILLER" -> "Chiller"
            else -> controlType
        }

    /** Pick a sensible default canonical action when selecting a bundled step category. */
    fun defaultActionForStepCategory(category: String): String = when (category.uppercase()) {
        "SEED_1L" -> "SEED_SPLIT_1L"
        "SEED_20L" -> "SEED_TRANSFER_PBR"
        "PBR_GROW" -> "DAILY_LOG"
        "INOCULATE" -> "INOCULATE_UNIT"
        "DAILY_MONITOR" -> "DAILY_LOG"
        "RESEED_TOPUP" -> "RESEED_TOPUP"
        "NUTRIENT_TOPUP" -> "NUTRIENT_TOPUP"
        "CIP_CLEAN" -> "CIP_START_OR_COMPLETE"
        "HARVEST_LOOP" -> "HARVEST_RECORD"
        "LIPID_STRESS" -> "DAILY_LOG"
        "LIPID_CIP" -> "CIP_START_OR_COMPLETE"
        else -> "DAILY_LOG"
    }

    /** Map a cell-production task to its default execution action. */
    fun actionForTaskType(taskType: String): String = when (taskType.uppercase()) {
        "RW_CIP_1D", "LIPID_CIP_1D" -> "CIP_START_OR_COMPLETE"
        "RW_INOCULATE" -> "INOCULATE_UNIT"
        "SEED_1L_5D" -> "SEED_SPLIT_1L"
        "SEED_20L_5D" -> "SEED_TRANSFER_PBR"
        "HPBR_TRANSFER_3D" -> "HPBR_TRANSFER_RW"
        "NUTRIENT_5D" -> "NUTRIENT_TOPUP"
        "RESEED_6D" -> "RESEED_TOPUP"
        "HARVEST_2D" -> "HARVEST_RECORD"
        "LIPID_LOAD" -> "LIPID_LOAD"
        "LIPID_HARVEST_6D" -> "LIPID_HARVEST_100"
        else -> "DAILY_LOG"
    }

    /**
     * Menu for bundled-step cards. Returns ordered
     * (canonical_action, label) pairs the operator can jump to from the card.
     */
    fun actionsForStepCategory(category: String): List<Pair<String, String>> = when (category.uppercase()) {
        "SEED_1L" -> listOf(
            "SEED_SPLIT_1L" to "Tách gối đầu 1L",
            "SEED_CREATE_1L" to "Tạo mới 35×1L",
            "DAILY_LOG" to "Đo OD / Ghi chú",
        )
        "SEED_20L" -> listOf(
            "SEED_TRANSFER_PBR" to "Xuất 18×20L → PBR",
            "SEED_EXPAND_20L" to "Nhân 1→6×20L",
            "DAILY_LOG" to "Đo OD / Ghi chú",
        )
        "SEED_SK1" -> listOf(
            "DAILY_LOG" to "Theo dõi trụ SK1",
            "INOCULATE_UNIT" to "Cấy sang Bể 4m³",
        )
        "PBR_GROW" -> listOf(
            "DAILY_LOG" to "Theo dõi OD & pH",
            "HPBR_TRANSFER_RW" to "Cấp 1m³ → Bể 4m³",
        )
        "INOCULATE" -> listOf(
            "INOCULATE_UNIT" to "Trung hòa & Cấy bể",
            "DAILY_LOG" to "Đo pH / Clo dư",
        )
        "DAILY_MONITOR" -> listOf(
            "DAILY_LOG" to "Theo dõi OD & pH",
            "NUTRIENT_TOPUP" to "Bổ sung 25% MT",
            "RESEED_TOPUP" to "Bổ sung 6×20L",
        )
        "RESEED_TOPUP" -> listOf(
            "RESEED_TOPUP" to "Bổ sung 6×20L",
            "DAILY_LOG" to "Theo dõi OD & pH",
        )
        "NUTRIENT_TOPUP" -> listOf(
            "NUTRIENT_TOPUP" to "Bổ sung 25% MT",
            "DAILY_LOG" to "Theo dõi OD & pH",
        )
        "CIP_CLEAN" -> listOf(
            "CIP_START_OR_COMPLETE" to "Hoàn tất ngâm TCCA",
            "DAILY_LOG" to "Ghi chú vệ sinh",
        )
        "LIPID_CIP" -> listOf(
            "CIP_START_OR_COMPLETE" to "CIP & Trung hòa Clo=0",
        )
        "HARVEST_LOOP" -> listOf(
            "HARVEST_RECORD" to "Ghi nhận Thu hoạch",
            "DAILY_LOG" to "Theo dõi OD & pH",
        )
        "LIPID_STRESS" -> listOf(
            "DAILY_LOG" to "Kiểm tra Stress",
            "LIPID_LOAD" to "Nạp tảo cô đặc",
            "LIPID_HARVEST_100" to "Thu 100% Lipid",
        )
        else -> listOf(
            "DAILY_LOG" to "Ghi nhận vận hành",
        )
    }

}
