/*
 * Builds one fixed, in-memory data set for offline demo mode: a signed-in user, an
 * operating-procedure dashboard, a live-twin snapshot, a genealogy registry, inventory and
 * cleaning logs. The private lineage chains are built first and then reused. Units take a prefix
 * of a chain with take(n) or extend one with +, so records in different stages point at the same
 * ancestor nodes. Later values read earlier ones: the genealogy registry takes its tier counts
 * from the dashboard, and demoLineageDetail combines registry lots with dashboard field logs.
 * Object properties are initialised in the order they are written, so each value must stay below
 * everything it reads.
 */
package vn.brareto.algaesmart.data

/**
 * A Kotlin object is a singleton, so every val below is built once, on first access to the object,
 * and each caller afterwards gets those same instances. No property is computed from live input,
 * and demoLineageDetail is the only function. Nothing here fetches, writes back or varies between
 * calls, so screens fed from this object show the same numbers until the literals themselves are
 * changed.
 */
object DemoDataProvider {

    /**
     * Offline profile carrying demoMode = true and accessMode "DEMO_OFFLINE". The twin snapshot
     * further down repeats that accessMode string, so the user and the live data report the same
     * mode. The role value "ADMIN" is an ordinary string here and gates nothing inside this
     * object.
     */
    val demoUser = AuthUser(
        id = 1,
        email = "demo@algaefarm.example",
        username = "demo_user",
        fullName = "Nguyễn Văn An",
        title = "PGS.TS. Nguyễn Văn An (Demo)",
        role = "ADMIN",
        redirect = "Trưởng trại · Chế độ Xem trước",
        demoMode = true,
        accessMode = "DEMO_OFFLINE"
    )

    // Genealogy Lineages
    private val rw1Chain = listOf(
        LineageNode("ST-CHL-G0-01", "G0", "G0", "G0 · Thạch gốc", "🧬", "cyan", "Phòng giống", "Chlorella vulgaris ĐN-198", 0.38, "ACTIVE", "2026-11-12"),
        LineageNode("ST-CHL-F2-04", "F2", "F2", "F2 · Bình 500 mL", "🧪", "cyan", "Phòng giống", "Chlorella vulgaris ĐN-198", 0.92, "ACTIVE", "2026-11-28"),
        LineageNode("CYC-HP3-2612", "HPBR_1M3", "HPBR", "Hệ ngang HPBR (1 m³)", "🌀", "emerald", "HPBR_3", "Chlorella vulgaris ĐN-198", 1.54, "GROWING", "2026-12-01"),
        LineageNode("CYC-RW1-2612", "RACEWAY_4M3", "RW 4m³", "Bể Raceway (4 m³)", "🏠", "emerald", "Raceway_1", "Chlorella vulgaris ĐN-198", 1.32, "HARVEST_LOOP", "2026-12-03")
    )

    /**
     * Second lineage, ordered from the stock culture (G0) through the 1L seed pool, the 20L
     * carboy, HPBR_1 and finally Raceway_3. Position in the list equals depth in the lineage, and
     * callers rely on that through prefixes. take(2) ends at SD-1L-POOL-01, take(3) at
     * SD-20L-MAIN-01 and take(4) at CYC-HP1-2612, and each prefix's last node matches the unitCode
     * of the item that uses it. Inserting or reordering a node shifts every prefix. The 6-carboy
     * branch instead takes take(2) and appends its own node, so it shares only the first two
     * ancestors.
     */
    private val rw3Chain = listOf(
        LineageNode("ST-BSR-G0-01", "G0", "G0", "G0 · Thạch gốc", "🧬", "cyan", "Phòng giống", "Chlorella sp. BSR-1968", 0.38, "ACTIVE", "2026-11-12"),
        LineageNode("SD-1L-POOL-01", "SEED_1L", "1L", "Bình 1L (35 bình)", "🧪", "cyan", "SEED_1L_POOL", "Chlorella sp. BSR-1968", 0.86, "READY", "2026-12-01"),
        LineageNode("SD-20L-MAIN-01", "SEED_20L", "20L", "Carboy 20L (F4)", "🧴", "teal", "CARBOY_20L_POOL", "Chlorella sp. BSR-1968", 0.91, "ACTIVE", "2026-12-04"),
        LineageNode("CYC-HP1-2612", "HPBR_1M3", "HPBR", "Hệ ngang HPBR (1 m³)", "🌀", "emerald", "HPBR_1", "Chlorella sp. BSR-1968", 1.65, "GROWING", "2026-12-07"),
        LineageNode("CYC-RW3-2612", "RACEWAY_4M3", "RW 4m³", "Bể Raceway (4 m³)", "🏠", "emerald", "Raceway_3", "Chlorella sp. BSR-1968", 0.88, "GROWING", "2026-12-09")
    )

    /**
     * The first chain's four nodes followed by a harvest lot and an 80L lipid column, six nodes in
     * total. It reads rw1Chain while the object is being initialised, so it must stay declared
     * after rw1Chain. Moved above it, it would read a property not yet assigned. The lipid-stage
     * units and the LP-80L-01 registry lot both use this chain. Their ancestor view therefore runs
     * G0 → F2 → HPBR → raceway → harvest, and the column itself is the last node.
     */
    private val lip1Chain = rw1Chain + listOf(
        LineageNode("HV-2026-044", "HARVEST", "Thu", "Mẻ Thu hoạch", "📦", "amber", "Raceway_1", "Chlorella vulgaris ĐN-198", 1.28, "HARVESTED", "2026-12-07"),
        LineageNode("LP-80L-01", "LIPID_80L", "80L", "Trụ Lipid 80L", "🔥", "amber", "TR_80L_1", "Chlorella vulgaris ĐN-198", 2.45, "STRESS_5D", "2026-12-07")
    )

    /**
     * The whole dashboard is one literal. The eleven WorkflowStep entries B1 to B11 match
     * activeTemplate.stageCount = 11, but nothing keeps the two in step, so adding or removing a
     * stage means editing that count by hand. The same holds for the summary, stats, pendingCount
     * and genealogy totals, which are typed in rather than counted from the lists. Some units,
     * such as CYC-RW1-2612, appear in several stages (B6 to B9) as separate StepUnitItem copies
     * with repeated OD and TDS values. Changing such a unit means editing every copy. Items
     * written with named arguments leave other parameters at their declared defaults, so the unset
     * fields differ from stage to stage. The B1 item, for example, passes null cumulative values,
     * while the B2 items omit them.
     */
    val demoDashboard = SopDashboard(
        targetDate = "2026-12-12",
        activeTemplate = ActiveTemplate(
            id = 1,
            templateCode = "SOP-BSR-LIPID-01",
            name = "Quy trình Chuẩn Vi tảo Giàu Lipid BSR (24 ngày)",
            speciesName = "Chlorella sp. BSR-1968",
            plannedHarvestDay = 24.0,
            stageCount = 11
        ),
        summary = SopSummary(
            totalCycles = 8,
            totalSeedCycles = 2,
            totalHpbrRuns = 4,
            totalRacewayBatches = 35,
            totalLipidEpisodes = 18,
            activeSeedUnits = 4,
            activeHpbrUnits = 3
        ),
        immutableAssets = listOf(
            StationInfo("SEED_1L_POOL", "Phòng Giống Bình 1L (35 bình)", "seed", 35.0, "Phòng Giống Sạch", false),
            StationInfo("CARBOY_20L_POOL", "Kệ Carboy 20L (18 bình F4)", "seed", 360.0, "Mái tôn xanh", false),
            StationInfo("HPBR_1", "Hệ ngang HPBR 1 (1 m³)", "hpbr", 1000.0, "Sân PBR Ngoài trời", true),
            StationInfo("HPBR_2", "Hệ ngang HPBR 2 (1 m³)", "hpbr", 1000.0, "Sân PBR Ngoài trời", true),
            StationInfo("HPBR_3", "Hệ ngang HPBR 3 (1 m³)", "hpbr", 1000.0, "Sân PBR Ngoài trời", true),
            StationInfo("Raceway_1", "Bể Raceway 1 (4 m³)", "raceway", 4000.0, "Nhà màng Đông", true),
            StationInfo("Raceway_2", "Bể Raceway 2 (4 m³)", "raceway", 4000.0, "Nhà màng Đông", true),
            StationInfo("Raceway_3", "Bể Raceway 3 (4 m³)", "raceway", 4000.0, "Nhà màng Đông", true),
            StationInfo("Raceway_4", "Bể Raceway 4 (4 m³)", "raceway", 4000.0, "Nhà màng Đông", true),
            StationInfo("VPBR_1", "PBR Trụ đứng VPBR 1 (2 m³)", "vpbr", 2000.0, "Sân PBR Ngoài trời", true),
            StationInfo("VPBR_2", "PBR Trụ đứng VPBR 2 (2 m³)", "vpbr", 2000.0, "Sân PBR Ngoài trời", true),
            StationInfo("VPBR_3", "PBR Trụ đứng VPBR 3 (2 m³)", "vpbr", 2000.0, "Sân PBR Ngoài trời", true),
            StationInfo("TR_80L_1", "Trụ Tích lũy Lipid 80L — Trụ 1", "lipid", 80.0, "Mái tôn xanh", false),
            StationInfo("TR_80L_2", "Trụ Tích lũy Lipid 80L — Trụ 2", "lipid", 80.0, "Mái tôn xanh", false),
            StationInfo("TR_80L_3", "Trụ Tích lũy Lipid 80L — Trụ 3", "lipid", 80.0, "Mái tôn xanh", false),
            StationInfo("TR_80L_4", "Trụ Tích lũy Lipid 80L — Trụ 4", "lipid", 80.0, "Mái tôn xanh", false)
        ),
        stageTimeline = listOf(
            WorkflowStep(
                stageCode = "bsr_s1",
                stageIndex = "B1",
                name = "Nhân giống & Cấy gối đầu Bình 1L (35 bình)",
                workflow = "SEED_1L",
                workflowLabel = "Nhân giống Bình 1L (gối đầu)",
                daySpanFrom = 5.0,
                daySpanTo = 5.0,
                odStart = 0.2,
                odTarget = 0.8,
                notes = "Nuôi 35 bình 1L đạt OD > 0.8: tách 25 bình → 12 Carboy 20L; tách 07 bình → cấy gối đầu 35 bình 1L mới.",
                requiredDecisions = listOf(
                    "Đo OD680 > 0.8 & soi kính sạch tạp",
                    "Tách 25 bình 1L cấy 12 bình 20L",
                    "Tách 07 bình 1L gối đầu 35 bình 1L mới"
                ),
                stationCodes = listOf("SEED_1L_POOL"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "seed_rolling",
                        stationCode = "SEED_1L_POOL",
                        stationName = "Phòng Giống Bình 1L (35 bình)",
                        unitCode = "SD-1L-POOL-01",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "READY",
                        displayStatus = "Sẵn sàng tách gối đầu (OD đạt)",
                        isCompleted = true,
                        dayFrom = 5,
                        dayTo = 5,
                        volumeL = 35.0,
                        progressDays = 35,
                        odValue = 0.86,
                        cumulativeTdsPpm = null,
                        cumulativeOdChange = null,
                        dailySopStartDate = "2026-12-07",
                        estimatedTtfDate = "2026-12-12",
                        sourceHpbrCode = "ST-BSR-G0-01",
                        sourceStrainCode = "ST-BSR-G0-01",
                        inoculumBatchTitle = "Đủ 5 ngày (OD 0.86 > 0.8) — Sẵn sàng tách gối đầu",
                        lineageChain = rw3Chain.take(2)
                    )
                ),
                linkedTasks = listOf(
                    SopTask(101, "SEED_1L_5D", "SEED_1L_POOL", "Tách gối đầu 35 bình 1L (OD > 0.8)", "Tách 25 bình → 12×20L & 07 bình → 35×1L mới", "25→12×20L | 7→35×1L", "2026-12-12", "HIGH")
                ),
                seedSourceOptions = listOf(
                    SeedSourceOption(
                        unitCode = "SD-1L-POOL-01",
                        displayLabel = "SD-1L-POOL-01 · 35 bình 1L (OD 0.86)",
                        speciesName = "Chlorella sp. BSR-1968",
                        stationCode = "SEED_1L_POOL",
                        odValue = 0.86,
                        lineageChainCode = "ST-BSR-G0-01",
                        tier = "SEED_1L"
                    ),
                    SeedSourceOption("ST-BSR-G0-01", "ST-BSR-G0-01 · Giống gốc G0 (Chlorella BSR)", "Chlorella sp. BSR-1968", "Phòng giống", 0.35, "ST-BSR-G0-01", "G0")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s2",
                stageIndex = "B2",
                name = "Nhân giống Carboy 20L F4 (18 bình)",
                workflow = "SEED_20L",
                workflowLabel = "Nhân giống Carboy 20L",
                daySpanFrom = 5.0,
                daySpanTo = 5.0,
                odTarget = 0.8,
                notes = "Ghép 12 bình 20L + 6 bình 20L = 18 bình (360 L) chuyển Hệ ngang HPBR 1m³ hoặc bổ sung định kỳ bể 4m³.",
                stationCodes = listOf("CARBOY_20L_POOL"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "seed_rolling",
                        stationCode = "CARBOY_20L_POOL",
                        stationName = "Kệ Carboy 20L · Nhánh 12 bình",
                        unitCode = "SD-20L-MAIN-01",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "ACTIVE",
                        displayStatus = "Đang tăng sinh (12 × 20L)",
                        isCompleted = true,
                        dayFrom = 4,
                        dayTo = 5,
                        volumeL = 240.0,
                        progressDays = 12,
                        odValue = 0.91,
                        dailySopStartDate = "2026-12-08",
                        estimatedTtfDate = "2026-12-13",
                        sourceHpbrCode = "SD-1L-POOL-01",
                        sourceStrainCode = "ST-BSR-G0-01",
                        lineageChain = rw3Chain.take(3)
                    ),
                    StepUnitItem(
                        category = "seed_rolling",
                        stationCode = "CARBOY_20L_POOL",
                        stationName = "Kệ Carboy 20L · Nhánh 6 bình",
                        unitCode = "SD-20L-SOLO-01",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "READY",
                        displayStatus = "Sẵn sàng ghép 18 bình xuất HPBR",
                        isCompleted = true,
                        dayFrom = 5,
                        dayTo = 5,
                        volumeL = 120.0,
                        progressDays = 6,
                        odValue = 0.88,
                        dailySopStartDate = "2026-12-07",
                        estimatedTtfDate = "2026-12-12",
                        sourceHpbrCode = "SD-1L-POOL-01",
                        sourceStrainCode = "ST-BSR-G0-01",
                        lineageChain = rw3Chain.take(2) + LineageNode("SD-20L-SOLO-01", "SEED_20L", "20L", "Carboy 20L", "🧴", "teal", "CARBOY_20L_POOL", "Chlorella sp. BSR-1968", 0.88, "READY", "2026-12-07")
                    )
                ),
                seedSourceOptions = listOf(
                    SeedSourceOption("SD-20L-MAIN-01", "SD-20L-MAIN-01 · 12 bình 20L (OD 0.91)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.91, "ST-BSR-G0-01", "SEED_20L"),
                    SeedSourceOption("SD-20L-SOLO-01", "SD-20L-SOLO-01 · 6 bình 20L (OD 0.88)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.88, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(2, 2, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s3",
                stageIndex = "B3",
                name = "Tăng sinh Hệ ngang HPBR 1m³",
                workflow = "PBR_GROW",
                workflowLabel = "Tăng sinh Hệ PBR",
                daySpanFrom = 3.0,
                odTarget = 1.5,
                notes = "Tăng sinh giống trung gian sạch khuẩn tại HPBR 1m³ trong 3 ngày trước khi cấp sang Bể Raceway 4m³.",
                stationCodes = listOf("HPBR_1"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "HPBR_1",
                        stationName = "Hệ ngang HPBR 1 (1 m³)",
                        unitCode = "CYC-HP1-2612",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "GROWING",
                        displayStatus = "Đủ 3 ngày — Sẵn sàng cấp Bể 4m³",
                        isCompleted = true,
                        dayFrom = 3,
                        dayTo = 3,
                        volumeL = 1000.0,
                        progressDays = 1,
                        odValue = 1.65,
                        cumulativeTdsPpm = 7.45,
                        cumulativeOdChange = -0.04,
                        dailySopStartDate = "2026-12-09",
                        estimatedHarvestDate = "2026-12-12",
                        sourceHpbrCode = "SD-20L-MAIN-01",
                        sourceStrainCode = "ST-BSR-G0-01",
                        inoculumBatchTitle = "Nhận 18 bình Carboy 20L (360 L)",
                        lineageChain = rw3Chain.take(4),
                        liveScada = LiveScadaMini(7.49, 28.6, 8.9, 680.0)
                    )
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s4",
                stageIndex = "B4",
                name = "Vệ sinh & Ngâm khử trùng Bể 4m³ (TCCA 100ppm)",
                workflow = "CIP_CLEAN",
                workflowLabel = "Vệ sinh & Ngâm TCCA",
                daySpanFrom = 1.0,
                tccaPpm = 100.0,
                soakFillRatio = 0.5,
                notes = "Cọ sạch màng bám thành bể, cánh quạt, ống thoát và ngâm 2 m³ dung dịch TCCA 100 ppm (200 g/bể).",
                requiredDecisions = listOf(
                    "Cọ rửa sạch màng bám thành bể & cánh quạt",
                    "Pha ngâm 2 m³ dung dịch TCCA 100 ppm (200 g)",
                    "Đảm bảo đủ thời gian ngâm 1 ngày"
                ),
                stationCodes = listOf("Raceway_4", "Raceway_1", "Raceway_2", "Raceway_3"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_4",
                        stationName = "Bể Raceway 4 (4 m³)",
                        unitCode = "CYC-RW4-2612",
                        speciesName = "Spirulina platensis UED-01",
                        status = "CIP_PREP",
                        displayStatus = "Đang ngâm TCCA 100 ppm (1 ngày)",
                        isCompleted = true,
                        dayFrom = 1,
                        dayTo = 1,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 0.0,
                        cumulativeTdsPpm = 7.2,
                        cumulativeOdChange = 0.0,
                        dailySopStartDate = "2026-12-12",
                        inoculumBatchTitle = "Đang ngâm khử trùng 2 m³ TCCA 100 ppm — Chưa cấy giống",
                        hasCulture = false,
                        tccaPpm = 100.0
                    )
                ),
                linkedTasks = listOf(
                    SopTask(104, "RW_CIP_1D", "Raceway_4", "Hoàn tất ngâm vệ sinh Raceway_4 (2m³ TCCA 100ppm)", "Xác nhận cọ sạch và hoàn tất 1 ngày ngâm TCCA 100 ppm", "200 g TCCA / 2 m³ nước", "2026-12-12", "HIGH")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s5",
                stageIndex = "B5",
                name = "Trung hòa Thiosunphat & Cấy Bể 4m³",
                workflow = "INOCULATE",
                workflowLabel = "Trung hòa Clo=0 & Cấy bể",
                tccaPpm = 40.0,
                thiosulfatePpm = 60.0,
                requiresNeutralization = true,
                notes = "Xử lý nước TCCA 40 ppm (160 g) → BẮT BUỘC trung hòa Thiosunphat 60 ppm (240 g, Clo dư = 0 ppm) → Pha MT & cấy giống.",
                stationCodes = listOf("Raceway_4", "Raceway_3"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_4",
                        stationName = "Bể Raceway 4 (4 m³)",
                        unitCode = "CYC-RW4-2612",
                        speciesName = "Spirulina platensis UED-01",
                        status = "INOCULATE",
                        displayStatus = "Chờ trung hòa Clo = 0 & Cấy giống",
                        isCompleted = true,
                        dayFrom = 1,
                        dayTo = 1,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 0.0,
                        cumulativeTdsPpm = 7.2,
                        cumulativeOdChange = null,
                        dailySopStartDate = "2026-12-12",
                        inoculumBatchTitle = "Chờ chọn lô giống từ HPBR_1 hoặc Carboy 20L",
                        hasCulture = false,
                        tccaPpm = 40.0
                    )
                ),
                seedSourceOptions = listOf(
                    SeedSourceOption("CYC-HP1-2612", "CYC-HP1-2612 · HPBR_1 (Chlorella BSR · OD 1.65)", "Chlorella sp. BSR-1968", "HPBR_1", 1.65, "ST-BSR-G0-01", "HPBR_1M3"),
                    SeedSourceOption("SD-20L-MAIN-01", "SD-20L-MAIN-01 · 12 Carboy 20L (OD 0.91)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.91, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stageCode = "bsr_s6",
                stageIndex = "B6",
                name = "Theo dõi Tăng sinh Bể 4m³ (OD680 & pH đối chuẩn)",
                workflow = "DAILY_MONITOR",
                workflowLabel = "Theo dõi hằng ngày & pH RS485",
                daySpanFrom = 4.0,
                daySpanTo = 2.0,
                odTarget = 1.25,
                notes = "Soi hình thái, đo OD680nm, vớt côn trùng, cạo màng bám hằng ngày; đo pH đối chuẩn RS485 mỗi 2 ngày.",
                requiredDecisions = listOf(
                    "Soi kính hiển vi kiểm tra hình thái tảo",
                    "Đo mật độ quang OD680nm hằng ngày",
                    "Vớt côn trùng mặt nước & cạo thành bể",
                    "Đo pH đối chuẩn cảm biến RS485 (|ΔpH| ≤ 0.25)"
                ),
                stationCodes = listOf("Raceway_1", "Raceway_2", "Raceway_3"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_1",
                        stationName = "Bể Raceway 1 (4 m³)",
                        unitCode = "CYC-RW1-2612",
                        speciesName = "Chlorella vulgaris ĐN-198",
                        status = "HARVEST_LOOP",
                        displayStatus = "Thu hoạch định kỳ (2 ngày/lần)",
                        isCompleted = true,
                        dayFrom = 10,
                        dayTo = 4,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 1.32,
                        cumulativeTdsPpm = 7.62,
                        cumulativeOdChange = 0.04,
                        dailySopStartDate = "2026-12-03",
                        estimatedHarvestDate = "2026-12-12",
                        estimatedTransferDate = "2026-12-13",
                        transferDate = "2026-12-14",
                        harvestCycleDays = 3,
                        harvestYieldKg = 2.45,
                        sourceHpbrCode = "CYC-HP3-2612",
                        sourceStrainCode = "ST-CHL-G0-01",
                        inoculumBatchTitle = "Cấy 1 m³ giống từ HPBR_3 (CYC-HP3-2612)",
                        lineageChain = rw1Chain,
                        reseedEntries = listOf(ReseedEntry("SD-20L-SOLO-01", "2026-12-08", "+6×20L (OD 0.88)", "KS. Lê Minh Khoa")),
                        liveScada = LiveScadaMini(7.58, 28.4, 8.2, 690.0)
                    ),
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_3",
                        stationName = "Bể Raceway 3 (4 m³)",
                        unitCode = "CYC-RW3-2612",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "GROWING",
                        displayStatus = "Đang tăng sinh (Ngày 4/5)",
                        isCompleted = true,
                        dayFrom = 4,
                        dayTo = 5,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 0.88,
                        cumulativeTdsPpm = 7.55,
                        cumulativeOdChange = -0.05,
                        dailySopStartDate = "2026-12-08",
                        estimatedHarvestDate = "2026-12-14",
                        estimatedTransferDate = "2026-12-13",
                        transferDate = "2026-12-14",
                        sourceHpbrCode = "CYC-HP1-2612",
                        sourceStrainCode = "ST-BSR-G0-01",
                        inoculumBatchTitle = "Cấy 1 m³ giống từ HPBR_1 (CYC-HP1-2612)",
                        lineageChain = rw3Chain,
                        liveScada = LiveScadaMini(7.6, 28.1, 7.8, 685.0)
                    )
                ),
                linkedTasks = listOf(
                    SopTask(106, "DAILY_CHECK", "Raceway_1", "Theo dõi hằng ngày Raceway_1: Hình thái · OD680 · Vớt côn trùng", "Đo OD680nm, kiểm tra tế bào & đối chiếu pH cảm biến RS485", "Mục tiêu OD ≥ 1.25", "2026-12-12", "NORMAL"),
                    SopTask(107, "PH_CAL_2D", "Raceway_3", "Đo pH đối chuẩn cảm biến SCADA — Raceway_3", "Kiểm tra độ lệch |pH tay − pH RS485| ≤ 0.25", "Cảnh báo nếu |ΔpH| > 0.25", "2026-12-11", "HIGH", policyFlags = "OVERDUE")
                ),
                stats = StepStats(2, 2, 2, 1, 1, "danger")
            ),
            WorkflowStep(
                stageCode = "bsr_s7",
                stageIndex = "B7",
                name = "Thu hoạch định kỳ 20–30% Bể 4m³ (2 ngày/lần)",
                workflow = "HARVEST_LOOP",
                workflowLabel = "Thu hoạch bán liên tục",
                daySpanTo = 2.0,
                harvestPct = 25.0,
                dryingMaxTempC = 50.0,
                notes = "Thu 20–30% bể mỗi 2 ngày. Nhánh A: ép & sấy < 50°C. Nhánh B: giữ tảo cô đặc (không ép) chuyển Trụ 80L.",
                stationCodes = listOf("Raceway_1", "Raceway_2"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_1",
                        stationName = "Bể Raceway 1 (4 m³)",
                        unitCode = "CYC-RW1-2612",
                        speciesName = "Chlorella vulgaris ĐN-198",
                        status = "HARVEST_LOOP",
                        displayStatus = "Đến hạn thu 25% hôm nay",
                        isCompleted = true,
                        dayFrom = 10,
                        dayTo = 2,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 1.32,
                        cumulativeTdsPpm = 7.62,
                        cumulativeOdChange = 0.04,
                        dailySopStartDate = "2026-12-03",
                        estimatedHarvestDate = "2026-12-12",
                        harvestCycleDays = 3,
                        harvestYieldKg = 2.45,
                        sourceHpbrCode = "CYC-HP3-2612",
                        sourceStrainCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain,
                        liveScada = LiveScadaMini(7.58, 28.4, 8.2, 690.0)
                    )
                ),
                linkedTasks = listOf(
                    SopTask(108, "HARVEST_2D", "Raceway_1", "Thu hoạch định kỳ 25% — Raceway_1 (1.000 L)", "Chọn nhánh Sấy < 50°C hoặc chuyển tảo cô đặc sang Trụ 80L", "Thu 25% (1.000 L) · Sấy < 50°C", "2026-12-12", "HIGH")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s8",
                stageIndex = "B8",
                name = "Bổ sung 25% Dinh dưỡng (5 ngày/lần)",
                workflow = "NUTRIENT_TOPUP",
                workflowLabel = "Bổ sung Dinh dưỡng",
                daySpanTo = 5.0,
                notes = "Hòa tan 25% muối dinh dưỡng trong bồn pha môi trường, bơm đa lượng trước rồi vi lượng.",
                stationCodes = listOf("Raceway_1", "Raceway_2", "Raceway_3"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_1",
                        stationName = "Bể Raceway 1 (4 m³)",
                        unitCode = "CYC-RW1-2612",
                        speciesName = "Chlorella vulgaris ĐN-198",
                        status = "HARVEST_LOOP",
                        displayStatus = "Hạn bổ sung MT: 13/12",
                        isCompleted = true,
                        dayFrom = 10,
                        dayTo = 5,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 1.32,
                        cumulativeTdsPpm = 7.62,
                        cumulativeOdChange = 0.04,
                        dailySopStartDate = "2026-12-03",
                        estimatedTransferDate = "2026-12-13",
                        sourceHpbrCode = "CYC-HP3-2612",
                        sourceStrainCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain
                    )
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stageCode = "bsr_s9",
                stageIndex = "B9",
                name = "Bổ sung Giống mới 6×20L (6 ngày/lần)",
                workflow = "RESEED_TOPUP",
                workflowLabel = "Bổ sung Giống định kỳ",
                daySpanTo = 6.0,
                odTarget = 0.8,
                notes = "Cấp bổ sung 06 bình Carboy 20L (120 L, OD > 0.8) vào mỗi bể 4m³ để giữ trẻ hóa quần thể.",
                stationCodes = listOf("Raceway_1", "Raceway_2"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "cycle",
                        stationCode = "Raceway_1",
                        stationName = "Bể Raceway 1 (4 m³)",
                        unitCode = "CYC-RW1-2612",
                        speciesName = "Chlorella vulgaris ĐN-198",
                        status = "HARVEST_LOOP",
                        displayStatus = "Hạn bổ sung giống: 14/12",
                        isCompleted = true,
                        dayFrom = 10,
                        dayTo = 6,
                        volumeL = 4000.0,
                        progressDays = 1,
                        odValue = 1.32,
                        cumulativeTdsPpm = 7.62,
                        cumulativeOdChange = 0.04,
                        dailySopStartDate = "2026-12-03",
                        transferDate = "2026-12-14",
                        sourceHpbrCode = "CYC-HP3-2612",
                        sourceStrainCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain
                    )
                ),
                seedSourceOptions = listOf(
                    SeedSourceOption("SD-20L-SOLO-01", "SD-20L-SOLO-01 · 6 bình 20L (OD 0.88)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.88, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stageCode = "bsr_s10",
                stageIndex = "B10",
                name = "Vệ sinh & Trung hòa 4 Trụ Lipid 80L",
                workflow = "LIPID_CIP",
                workflowLabel = "CIP Trụ 80L (Clo = 0)",
                daySpanFrom = 1.0,
                tccaPpm = 100.0,
                thiosulfatePpm = 150.0,
                requiresNeutralization = true,
                notes = "Ngâm khử trùng TCCA 100 ppm (8 g/trụ), bắt buộc trung hòa Thiosunphat 150 ppm (12 g/trụ, Clo dư = 0 ppm).",
                stationCodes = listOf("TR_80L_4", "TR_80L_1"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "lipid_run",
                        stationCode = "TR_80L_4",
                        stationName = "Trụ Tích lũy Lipid 80L — Trụ 4",
                        unitCode = "LP-80L-04",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "CIP_1D",
                        displayStatus = "Đang ngâm TCCA 100 ppm (Chờ trung hòa)",
                        isCompleted = true,
                        dayFrom = 1,
                        dayTo = 1,
                        volumeL = 80.0,
                        progressDays = 1,
                        odValue = 0.0,
                        dailySopStartDate = "2026-12-12",
                        estimatedTtfDate = "2026-12-18",
                        inoculumBatchTitle = "Cần trung hòa 12 g Thiosunphat (Clo = 0 ppm) trước khi nạp tảo cô đặc",
                        hasCulture = false,
                        tccaPpm = 100.0
                    )
                ),
                linkedTasks = listOf(
                    SopTask(110, "LIPID_CIP_1D", "TR_80L_4", "Trung hòa Thiosunphat 150ppm — TR_80L_4", "Xác nhận trung hòa 12 g Thiosunphat & Clo dư = 0 ppm", "8 g TCCA → 12 g Thiosunphat", "2026-12-12", "HIGH", 1)
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stageCode = "bsr_s11",
                stageIndex = "B11",
                name = "Stress Tích lũy Lipid (5 ngày) & Thu 100%",
                workflow = "LIPID_STRESS",
                workflowLabel = "Stress Lipid 80L & Sấy < 50°C",
                daySpanFrom = 5.0,
                harvestPct = 100.0,
                dryingMaxTempC = 50.0,
                notes = "Theo dõi tránh lắng đáy & nổi bọt suốt 5 ngày; ngày cuối thu 100% trụ, ép, tạo sợi & sấy < 50°C qua đêm.",
                stationCodes = listOf("TR_80L_1", "TR_80L_3"),
                targetUnits = listOf(
                    StepUnitItem(
                        category = "lipid_run",
                        stationCode = "TR_80L_3",
                        stationName = "Trụ Tích lũy Lipid 80L — Trụ 3",
                        unitCode = "LP-80L-03",
                        speciesName = "Chlorella sp. BSR-1968",
                        status = "HARVEST_READY",
                        displayStatus = "Đủ 5 ngày stress — Sẵn thu 100%",
                        isCompleted = true,
                        dayFrom = 5,
                        dayTo = 5,
                        volumeL = 80.0,
                        progressDays = 1,
                        odValue = 2.72,
                        dailySopStartDate = "2026-12-07",
                        estimatedTtfDate = "2026-12-12",
                        sourceHpbrCode = "HV-2026-044",
                        sourceStrainCode = "ST-CHL-G0-01",
                        inoculumBatchTitle = "Đủ 6 ngày (1d CIP + 5d stress) — Thu 100% & sấy < 50°C",
                        lineageChain = lip1Chain
                    ),
                    StepUnitItem(
                        category = "lipid_run",
                        stationCode = "TR_80L_1",
                        stationName = "Trụ Tích lũy Lipid 80L — Trụ 1",
                        unitCode = "LP-80L-01",
                        speciesName = "Chlorella vulgaris ĐN-198",
                        status = "STRESS_5D",
                        displayStatus = "Stress tích lũy Lipid (Ngày 4/5)",
                        isCompleted = true,
                        dayFrom = 4,
                        dayTo = 5,
                        volumeL = 80.0,
                        progressDays = 1,
                        odValue = 2.45,
                        dailySopStartDate = "2026-12-08",
                        estimatedTtfDate = "2026-12-13",
                        sourceHpbrCode = "HV-2026-044",
                        sourceStrainCode = "ST-CHL-G0-01",
                        inoculumBatchTitle = "Nhận tảo cô đặc từ Raceway_1 (HV-2026-044)",
                        lineageChain = lip1Chain
                    )
                ),
                linkedTasks = listOf(
                    SopTask(111, "LIPID_HARVEST_6D", "TR_80L_3", "Thu hoạch 100% sinh khối giàu Lipid — TR_80L_3", "Thu 100% trụ, ép khô, tạo sợi & sấy < 50°C qua đêm", "Thu 100% (80 L) · Sấy < 50°C", "2026-12-11", "CRITICAL", policyFlags = "OVERDUE")
                ),
                seedSourceOptions = listOf(
                    SeedSourceOption("HV-2026-044", "HV-2026-044 · Tảo cô đặc Raceway_1 (9.0 kg tươi)", "Chlorella vulgaris ĐN-198", "Raceway_1", 1.28, "ST-CHL-G0-01", "HARVEST")
                ),
                stats = StepStats(2, 2, 1, 1, 0, "danger")
            )
        ),
        timelinePlan = listOf(
            QuickDailyUnit("Raceway_1", "Bể Raceway 1 (4 m³)", "raceway", "CYC-RW1-2612", "Chlorella vulgaris ĐN-198", "Thu hoạch định kỳ", 1.32, 7.58),
            QuickDailyUnit("Raceway_2", "Bể Raceway 2 (4 m³)", "raceway", "CYC-RW2-2612", "Spirulina platensis UED-01", "Thu hoạch định kỳ", 1.44, 9.48),
            QuickDailyUnit("Raceway_3", "Bể Raceway 3 (4 m³)", "raceway", "CYC-RW3-2612", "Chlorella sp. BSR-1968", "Đang tăng sinh", 0.88, 7.6),
            QuickDailyUnit("HPBR_1", "Hệ ngang HPBR 1 (1 m³)", "pbr", "CYC-HP1-2612", "Chlorella sp. BSR-1968", "Sẵn sàng cấp bể", 1.65, 7.49),
            QuickDailyUnit("TR_80L_1", "Trụ Lipid 80L — Trụ 1", "lipid", "LP-80L-01", "Chlorella vulgaris ĐN-198", "Ngày 4/5 Stress", 2.45, null),
            QuickDailyUnit("TR_80L_3", "Trụ Lipid 80L — Trụ 3", "lipid", "LP-80L-03", "Chlorella sp. BSR-1968", "Sẵn sàng thu 100%", 2.72, null)
        ),
        fieldLogs = listOf(
            FieldLog(1, "Raceway_1", "B6", "CYC-RW1-2612", "CYC-HP3-2612", "DAILY_CHECK", "Kiểm tra hằng ngày + Đo OD680nm", 1.32, 7.62, 7.58, 0.04, "NORMAL", 1, 1, null, null, null, "", "KS. Lê Minh Khoa", "Tế bào xanh đều, sạch tạp; đã vớt côn trùng & cạo thành bể", "2026-12-12T07:45:00"),
            FieldLog(2, "TR_80L_1", "B11", "LP-80L-01", "HV-2026-044", "LIPID_CHECK", "Theo dõi Trụ tích lũy 80L (Ngày 4/5)", 2.45, null, null, null, "NORMAL", 0, 0, null, null, null, "", "KS. Lê Minh Khoa", "Sục khí đều đáy trụ, không lắng tảo, không nổi bọt", "2026-12-12T07:30:00"),
            FieldLog(3, "Raceway_4", "B4", "CYC-RW4-2612", "", "CIP_START_OR_COMPLETE", "Ngâm vệ sinh bể 4m³ bằng 2m³ TCCA 100ppm", null, 7.2, null, null, "NORMAL", 1, 1, 100.0, null, null, "Trừ kho 200g TCCA (2m³ × 100ppm)", "KTV Trại Tảo UED", "Đã cọ sạch thành bể, cánh quạt, ống thoát", "2026-12-11T16:20:00")
        ),
        activeLipidRuns = listOf(
            LipidRunSummary("LP-80L-01", "TR_80L_1", "STRESS_5D", "Stress 5 ngày", 1),
            LipidRunSummary("LP-80L-02", "TR_80L_2", "READY_FOR_LOAD", "Clo = 0 · Sẵn nạp", 1),
            LipidRunSummary("LP-80L-03", "TR_80L_3", "HARVEST_READY", "Sẵn thu 100%", 1),
            LipidRunSummary("LP-80L-04", "TR_80L_4", "CIP_1D", "Đang CIP TCCA", 0)
        ),
        genealogySummary = GenealogySummary(
            totalLots = 42,
            tierCounts = mapOf(
                "G0" to 5,
                "SEED_1L" to 2,
                "SEED_20L" to 5,
                "HPBR_1M3" to 3,
                "RACEWAY_4M3" to 4,
                "HARVEST" to 7,
                "LIPID_80L" to 4,
                "PRODUCT" to 5
            )
        ),
        pendingCount = 16
    )

    // Live Twin
    val demoTwinState = TwinStateSnapshot(
        polledAt = "2026-12-12T08:45:00",
        accessMode = "DEMO_OFFLINE",
        microclimate = Microclimate(29.8, 70.0, 2.3, 780.0, "Nắng nhẹ — Đà Nẵng"),
        units = mapOf(
            "Raceway_1" to ScadaUnit("Raceway_1", "Bể Raceway 1 (SK2-01)", "Raceway", "Nhà màng Đông", 4000.0, false, "PADDLEWHEEL", "RPM", "Cánh quạt", "Chlorella vulgaris ĐN-198", "AUTO", false, "HARVEST_READY",
                UnitTelemetry(7.58, 28.4, 8.2, 1.32, 34000.0, 24.8, 1.65, 1.4),
                UnitActuators(25, 1.4, 60, "Base:60", 0, false, true, false),
                UnitBatch("CYC-RW1-2612", "Chlorella vulgaris ĐN-198", "2026-12-03")),
            "Raceway_2" to ScadaUnit("Raceway_2", "Bể Raceway 2 (SK2-02)", "Raceway", "Nhà màng Đông", 4000.0, false, "PADDLEWHEEL", "RPM", "Cánh quạt", "Spirulina platensis UED-01", "AUTO", false, "OPTIMAL",
                UnitTelemetry(9.48, 28.9, 8.5, 1.44, 34200.0, 27.9, 1.86, 1.1),
                UnitActuators(20, 1.1, 60, "Base:60", 0, false, true, false),
                UnitBatch("CYC-RW2-2612", "Spirulina platensis UED-01", "2026-12-01")),
            "Raceway_3" to ScadaUnit("Raceway_3", "Bể Raceway 3 (SK2-03)", "Raceway", "Nhà màng Đông", 4000.0, false, "PADDLEWHEEL", "RPM", "Cánh quạt", "Chlorella sp. BSR-1968", "AUTO", false, "OPTIMAL",
                UnitTelemetry(7.6, 28.1, 7.8, 0.88, 33800.0, 15.2, 1.01, 0.9),
                UnitActuators(20, 0.9, 50, "Base:50", 0, false, true, false),
                UnitBatch("CYC-RW3-2612", "Chlorella sp. BSR-1968", "2026-12-08")),
            "HPBR_1" to ScadaUnit("HPBR_1", "PBR Ống ngang 1 (Dàn Nam)", "HPBR", "Sân PBR Ngoài trời", 1000.0, true, "V-WATER", "L/P", "Bơm tuần hoàn", "Chlorella sp. BSR-1968", "AUTO", false, "OPTIMAL",
                UnitTelemetry(7.49, 28.6, 8.9, 1.65, 42000.0, 12.4, 0.83, 1.8),
                UnitActuators(35, 1.8, 70, "Base:70", 20, false, true, false),
                UnitBatch("CYC-HP1-2612", "Chlorella sp. BSR-1968", "2026-12-09")),
            "VPBR_1" to ScadaUnit("VPBR_1", "PBR Trụ đứng 1 (Đông)", "VPBR", "Sân PBR Ngoài trời", 2000.0, true, "Air", "%", "Sục khí Air", "Chlorella sp. BSR-1968", "AUTO", false, "WARNING",
                UnitTelemetry(8.32, 33.4, 10.6, 1.98, 44000.0, 29.8, 1.99, 2.5),
                UnitActuators(82, 2.5, 80, "Temp:80", 60, false, true, false),
                UnitBatch("CYC-VP1-2612", "Chlorella sp. BSR-1968", "2026-12-02"))
        ),
        scadaAlerts = listOf(
            ScadaAlert(1, "VPBR_1", "WARN", "Temp", 33.4, "Nhiệt độ dịch tảo 33.4°C — Đã tăng Chiller 60% & lưu lượng sục khí", 0, "2026-12-12T08:30:00"),
            ScadaAlert(2, "Raceway_1", "INFO", "OD", 1.32, "Mật độ OD đạt 1.32 — Đủ điều kiện thu hoạch bán liên tục 25%", 0, "2026-12-12T08:15:00")
        )
    )

    // Genealogy lots
    val demoGenealogy = GenealogyRegistryResponse(
        lots = listOf(
            GenealogyLot("LP-80L-01", "LIPID_80L", "Trụ Lipid 80L", "80L", "🔥", "amber", "TR_80L_1", "Chlorella vulgaris ĐN-198", "HV-2026-044", "ST-CHL-G0-01", 80.0, 1, 2.45, "PASS", "STRESS_5D", "Nhận tảo cô đặc từ Raceway_1 (HV-2026-044)", "KS. Lê Minh Khoa", "2026-12-07", 0, lip1Chain),
            GenealogyLot("CYC-RW1-2612", "RACEWAY_4M3", "Bể Raceway (4 m³)", "RW 4m³", "🏠", "emerald", "Raceway_1", "Chlorella vulgaris ĐN-198", "CYC-HP3-2612", "ST-CHL-G0-01", 4000.0, 1, 1.32, "PASS", "HARVEST_LOOP", "Cấy 1 m³ từ HPBR_3", "KTV Trại Tảo UED", "2026-12-03", 4, rw1Chain),
            GenealogyLot("CYC-RW3-2612", "RACEWAY_4M3", "Bể Raceway (4 m³)", "RW 4m³", "🏠", "emerald", "Raceway_3", "Chlorella sp. BSR-1968", "CYC-HP1-2612", "ST-BSR-G0-01", 4000.0, 1, 0.88, "PASS", "GROWING", "Cấy 1 m³ từ HPBR_1", "KTV Trại Tảo UED", "2026-12-08", 0, rw3Chain),
            GenealogyLot("SD-1L-POOL-01", "SEED_1L", "Bình 1L (35 bình)", "1L", "🧪", "cyan", "SEED_1L_POOL", "Chlorella sp. BSR-1968", "ST-BSR-G0-01", "ST-BSR-G0-01", 35.0, 35, 0.86, "PASS", "READY", "Nhân giống 35 bình 1L", "KTV Trại Tảo UED", "2026-12-09", 2, rw3Chain.take(2))
        ),
        totalLots = 42,
        tierCounts = demoDashboard.genealogySummary.tierCounts
    )

    // Inventory List
    val demoInventory = listOf(
        InventoryItem(1, "CHEM-NAHCO3", "Natri Bicarbonat (NaHCO₃)", "Môi trường Zarrouk", "kg", 145.0, 40.0, 6.5, 22.3, false, "Công ty CP ABR"),
        InventoryItem(2, "CIP-TCCA", "TCCA 90% viên (Khử trùng)", "Vệ sinh CIP", "kg", 9.5, 3.0, 0.25, 38.0, false, "Hóa chất CN ĐN"),
        InventoryItem(3, "CIP-THIO", "Natri Thiosunphat (Na₂S₂O₃)", "Vệ sinh CIP", "kg", 14.0, 4.0, 0.35, 40.0, false, "Hóa chất CN ĐN"),
        InventoryItem(4, "GAS-CO2", "Khí CO₂ công nghiệp (Bình 40kg)", "Khí quang hợp CO₂", "kg", 52.0, 60.0, 11.2, 4.6, true, "Khí công nghiệp Đà Nẵng")
    )

    // CIP Logs
    val demoCipLogs = listOf(
        CipLog(1, "Raceway_4", "Vệ sinh ngâm 2 m³ TCCA 100 ppm", 5, 0.0, 7.2, "KTV Trại Tảo UED", "2026-12-11T16:20:00", "Đã cọ sạch thành bể & cánh quạt"),
        CipLog(2, "VPBR_1", "Làm sạch cặn thành ống PMMA Ø250mm", 5, 0.0, 7.1, "KS. Lê Minh Khoa", "2026-12-03T10:15:00", "NaOH 0.3% ≤ 30°C + TCCA, Clo dư = 0 ppm")
    )

    /**
     * Assembles the lineage view for one lot entirely from the data above: its ancestors, one
     * secondary input, any descendants and the field logs tied to it. The result is a new
     * LotLineageDetailResponse on each call, but the lot, its chain and the logs inside it are the
     * shared objects held by this singleton.
     */
    fun demoLineageDetail(lotCode: String): LotLineageDetailResponse {
        // A code that is not in the registry does not fail. It falls back to the first lot,
        // LP-80L-01, so an unknown or mistyped code shows that lipid column's detail. first()
        // cannot throw here, because demoGenealogy always holds four literal lots.
        val lot = demoGenealogy.lots.find { it.lotCode == lotCode } ?: demoGenealogy.lots.first()
        // The last node of each lot's lineageChain is the lot itself, so dropping it leaves only
        // the ancestors, oldest first. For example, CYC-RW3-2612 carries all five nodes of
        // rw3Chain, which gives four ancestors, G0 through CYC-HP1-2612. SD-1L-POOL-01 carries
        // take(2), which gives just G0. LP-80L-01 carries the six-node lip1Chain, which gives
        // five. A chain of one or zero nodes yields an empty list, which is also what dropLast(1)
        // alone would give.
        val ancestors = if (lot.lineageChain.size > 1) lot.lineageChain.dropLast(1) else emptyList()
        // The same single secondary input is returned for every lot, whatever lotCode was asked
        // for. Its values match the ReseedEntry on the Raceway_1 unit in stage B6, so only that
        // lot's view shows an input consistent with its own history.
        val inputs = listOf(SecondaryInput("SD-20L-SOLO-01", "2026-12-08", "+6×20L (OD 0.88)", "KS. Lê Minh Khoa", "Carboy 20L"))
        
        // Only the Raceway_1 cycle has downstream lots. It yields the harvest lot HV-2026-044,
        // then the lipid column LP-80L-01. Each node names the code of the node before it
        // (CYC-RW1-2612, then HV-2026-044), which mirrors the two nodes lip1Chain appends after
        // rw1Chain. The comparison uses the resolved lot's code, so a fallback from an unknown
        // code never reaches this branch.
        val descendants = if (lot.lotCode == "CYC-RW1-2612") {
            listOf(DescendantNode("HV-2026-044", "Mẻ Thu hoạch", "📦", "Raceway_1", "HARVESTED", "CYC-RW1-2612", "CHÍNH", "Thu 1.000 L · 9.0 kg tươi / 0.60 kgDW", 1),
            DescendantNode("LP-80L-01", "Trụ Lipid 80L", "🔥", "TR_80L_1", "STRESS_5D", "HV-2026-044", "CHÍNH", "Stress tích lũy Lipid 5 ngày", 2))
        } else {
            // Every other lot gets an empty list, including LP-80L-01. That lot appears here as a
            // descendant of the raceway cycle, but when it is requested directly, its own view
            // shows nothing further downstream.
            emptyList()
        }
        
        // A log is kept when it names either this lot's code or the lot's unitId. Because the test
        // is an OR, any other batch's log on the same station would also be listed. With the three
        // literal logs, CYC-RW1-2612 matches the Raceway_1 check and LP-80L-01 matches the
        // TR_80L_1 lipid check. CYC-RW3-2612 and SD-1L-POOL-01 match none, since no log mentions
        // their codes or stations, and they return an empty list. The Raceway_4 cleaning log
        // belongs to no registry lot, so no lineage view ever shows it.
        val caretaking = demoDashboard.fieldLogs.filter { it.lotCode == lot.lotCode || it.unitId == lot.unitId }
        return LotLineageDetailResponse(lot, ancestors, inputs, descendants, caretaking)
    }
}
