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
        accessMode = "DEMO_OFFLINE",
        canControlScada = true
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
     * activeTemplate.stepCount = 11, but nothing keeps the two in step, so adding or removing a
     * stage means editing that count by hand. The same holds for the summary, stats
     * and genealogy totals, which are typed in rather than counted from the lists. Some units,
     * such as CYC-RW1-2612, appear in several stages (B6 to B9) as separate StepUnitItem copies
     * with repeated OD and TDS values. Changing such a unit means editing every copy. Items
     * written with named arguments leave other parameters at their declared defaults, so the unset
     * fields differ from stage to stage. The B1 item, for example, passes null cumulative values,
     * while the B2 items omit them.
     */
    val demoDashboard = SopDashboard(
        today = "2026-12-12",
        activeTemplate = ActiveTemplate(
            id = 1,
            code = "SOP-BSR-LIPID-01",
            name = "Quy trình Chuẩn Vi tảo Giàu Lipid BSR (24 ngày)",
            strain = "Chlorella sp. BSR-1968",
            totalDays = 24.0,
            stepCount = 11
        ),
        summary = SopSummary(
            pendingTasks = 8,
            overdueTasks = 2,
            doneToday = 4,
            seed1lBottles = 35,
            seed20lBottles = 18,
            activeRaceways = 4,
            activeLipidColumns = 3
        ),
        stations = listOf(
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
        workflowSteps = listOf(
            WorkflowStep(
                stepId = "bsr_s1",
                code = "B1",
                title = "Nhân giống & Cấy gối đầu Bình 1L (35 bình)",
                category = "SEED_1L",
                categoryLabel = "Nhân giống Bình 1L (gối đầu)",
                durationDays = 5.0,
                repeatEveryDays = 5.0,
                odMin = 0.2,
                odTarget = 0.8,
                description = "Nuôi 35 bình 1L đạt OD > 0.8: tách 25 bình → 12 Carboy 20L; tách 07 bình → cấy gối đầu 35 bình 1L mới.",
                checklist = listOf(
                    "Đo OD680 > 0.8 & soi kính sạch tạp",
                    "Tách 25 bình 1L cấy 12 bình 20L",
                    "Tách 07 bình 1L gối đầu 35 bình 1L mới"
                ),
                targetUnitIds = listOf("SEED_1L_POOL"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "seed_rolling",
                        unitId = "SEED_1L_POOL",
                        unitName = "Phòng Giống Bình 1L (35 bình)",
                        lotCode = "SD-1L-POOL-01",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "READY",
                        stageLabel = "Sẵn sàng tách gối đầu (OD đạt)",
                        isPrimaryInStep = true,
                        dayCount = 5,
                        targetDays = 5,
                        volumeL = 35.0,
                        bottleCount = 35,
                        lastOd = 0.86,
                        lastHandPh = null,
                        phDrift = null,
                        startedAt = "2026-12-07",
                        dueAt = "2026-12-12",
                        sourceLotCode = "ST-BSR-G0-01",
                        rootLotCode = "ST-BSR-G0-01",
                        sourceSummary = "Đủ 5 ngày (OD 0.86 > 0.8) — Sẵn sàng tách gối đầu",
                        lineageChain = rw3Chain.take(2)
                    )
                ),
                tasks = listOf(
                    SopTask(101, "SEED_1L_5D", "SEED_1L_POOL", "Tách gối đầu 35 bình 1L (OD > 0.8)", "Tách 25 bình → 12×20L & 07 bình → 35×1L mới", "25→12×20L | 7→35×1L", "2026-12-12", "HIGH")
                ),
                availableSeedSources = listOf(
                    SeedSourceOption(
                        lotCode = "SD-1L-POOL-01",
                        label = "SD-1L-POOL-01 · 35 bình 1L (OD 0.86)",
                        strain = "Chlorella sp. BSR-1968",
                        unitId = "SEED_1L_POOL",
                        od = 0.86,
                        rootLotCode = "ST-BSR-G0-01",
                        tier = "SEED_1L"
                    ),
                    SeedSourceOption("ST-BSR-G0-01", "ST-BSR-G0-01 · Giống gốc G0 (Chlorella BSR)", "Chlorella sp. BSR-1968", "Phòng giống", 0.35, "ST-BSR-G0-01", "G0")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s2",
                code = "B2",
                title = "Nhân giống Carboy 20L F4 (18 bình)",
                category = "SEED_20L",
                categoryLabel = "Nhân giống Carboy 20L",
                durationDays = 5.0,
                repeatEveryDays = 5.0,
                odTarget = 0.8,
                description = "Ghép 12 bình 20L + 6 bình 20L = 18 bình (360 L) chuyển Hệ ngang HPBR 1m³ hoặc bổ sung định kỳ bể 4m³.",
                targetUnitIds = listOf("CARBOY_20L_POOL"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "seed_rolling",
                        unitId = "CARBOY_20L_POOL",
                        unitName = "Kệ Carboy 20L · Nhánh 12 bình",
                        lotCode = "SD-20L-MAIN-01",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "ACTIVE",
                        stageLabel = "Đang tăng sinh (12 × 20L)",
                        isPrimaryInStep = true,
                        dayCount = 4,
                        targetDays = 5,
                        volumeL = 240.0,
                        bottleCount = 12,
                        lastOd = 0.91,
                        startedAt = "2026-12-08",
                        dueAt = "2026-12-13",
                        sourceLotCode = "SD-1L-POOL-01",
                        rootLotCode = "ST-BSR-G0-01",
                        lineageChain = rw3Chain.take(3)
                    ),
                    StepUnitItem(
                        itemKind = "seed_rolling",
                        unitId = "CARBOY_20L_POOL",
                        unitName = "Kệ Carboy 20L · Nhánh 6 bình",
                        lotCode = "SD-20L-SOLO-01",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "READY",
                        stageLabel = "Sẵn sàng ghép 18 bình xuất HPBR",
                        isPrimaryInStep = true,
                        dayCount = 5,
                        targetDays = 5,
                        volumeL = 120.0,
                        bottleCount = 6,
                        lastOd = 0.88,
                        startedAt = "2026-12-07",
                        dueAt = "2026-12-12",
                        sourceLotCode = "SD-1L-POOL-01",
                        rootLotCode = "ST-BSR-G0-01",
                        lineageChain = rw3Chain.take(2) + LineageNode("SD-20L-SOLO-01", "SEED_20L", "20L", "Carboy 20L", "🧴", "teal", "CARBOY_20L_POOL", "Chlorella sp. BSR-1968", 0.88, "READY", "2026-12-07")
                    )
                ),
                availableSeedSources = listOf(
                    SeedSourceOption("SD-20L-MAIN-01", "SD-20L-MAIN-01 · 12 bình 20L (OD 0.91)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.91, "ST-BSR-G0-01", "SEED_20L"),
                    SeedSourceOption("SD-20L-SOLO-01", "SD-20L-SOLO-01 · 6 bình 20L (OD 0.88)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.88, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(2, 2, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s3",
                code = "B3",
                title = "Tăng sinh Hệ ngang HPBR 1m³",
                category = "PBR_GROW",
                categoryLabel = "Tăng sinh Hệ PBR",
                durationDays = 3.0,
                odTarget = 1.5,
                description = "Tăng sinh giống trung gian sạch khuẩn tại HPBR 1m³ trong 3 ngày trước khi cấp sang Bể Raceway 4m³.",
                targetUnitIds = listOf("HPBR_1"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "HPBR_1",
                        unitName = "Hệ ngang HPBR 1 (1 m³)",
                        lotCode = "CYC-HP1-2612",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "GROWING",
                        stageLabel = "Đủ 3 ngày — Sẵn sàng cấp Bể 4m³",
                        isPrimaryInStep = true,
                        dayCount = 3,
                        targetDays = 3,
                        volumeL = 1000.0,
                        bottleCount = 1,
                        lastOd = 1.65,
                        lastHandPh = 7.45,
                        phDrift = -0.04,
                        startedAt = "2026-12-09",
                        nextHarvestDue = "2026-12-12",
                        sourceLotCode = "SD-20L-MAIN-01",
                        rootLotCode = "ST-BSR-G0-01",
                        sourceSummary = "Nhận 18 bình Carboy 20L (360 L)",
                        lineageChain = rw3Chain.take(4),
                        liveScada = LiveScadaMini(7.49, 28.6, 8.9, 680.0)
                    )
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s4",
                code = "B4",
                title = "Vệ sinh & Ngâm khử trùng Bể 4m³ (TCCA 100ppm)",
                category = "CIP_CLEAN",
                categoryLabel = "Vệ sinh & Ngâm TCCA",
                durationDays = 1.0,
                tccaPpm = 100.0,
                volumeFactor = 0.5,
                description = "Cọ sạch màng bám thành bể, cánh quạt, ống thoát và ngâm 2 m³ dung dịch TCCA 100 ppm (200 g/bể).",
                checklist = listOf(
                    "Cọ rửa sạch màng bám thành bể & cánh quạt",
                    "Pha ngâm 2 m³ dung dịch TCCA 100 ppm (200 g)",
                    "Đảm bảo đủ thời gian ngâm 1 ngày"
                ),
                targetUnitIds = listOf("Raceway_4", "Raceway_1", "Raceway_2", "Raceway_3"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_4",
                        unitName = "Bể Raceway 4 (4 m³)",
                        lotCode = "CYC-RW4-2612",
                        strain = "Spirulina platensis UED-01",
                        stage = "CIP_PREP",
                        stageLabel = "Đang ngâm TCCA 100 ppm (1 ngày)",
                        isPrimaryInStep = true,
                        dayCount = 1,
                        targetDays = 1,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 0.0,
                        lastHandPh = 7.2,
                        phDrift = 0.0,
                        startedAt = "2026-12-12",
                        sourceSummary = "Đang ngâm khử trùng 2 m³ TCCA 100 ppm — Chưa cấy giống",
                        thiosulfateNeutralized = false,
                        chlorineResidualPpm = 100.0
                    )
                ),
                tasks = listOf(
                    SopTask(104, "RW_CIP_1D", "Raceway_4", "Hoàn tất ngâm vệ sinh Raceway_4 (2m³ TCCA 100ppm)", "Xác nhận cọ sạch và hoàn tất 1 ngày ngâm TCCA 100 ppm", "200 g TCCA / 2 m³ nước", "2026-12-12", "HIGH")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s5",
                code = "B5",
                title = "Trung hòa Thiosunphat & Cấy Bể 4m³",
                category = "INOCULATE",
                categoryLabel = "Trung hòa Clo=0 & Cấy bể",
                tccaPpm = 40.0,
                thiosulfatePpm = 60.0,
                requiresInterlock = true,
                description = "Xử lý nước TCCA 40 ppm (160 g) → BẮT BUỘC trung hòa Thiosunphat 60 ppm (240 g, Clo dư = 0 ppm) → Pha MT & cấy giống.",
                targetUnitIds = listOf("Raceway_4", "Raceway_3"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_4",
                        unitName = "Bể Raceway 4 (4 m³)",
                        lotCode = "CYC-RW4-2612",
                        strain = "Spirulina platensis UED-01",
                        stage = "INOCULATE",
                        stageLabel = "Chờ trung hòa Clo = 0 & Cấy giống",
                        isPrimaryInStep = true,
                        dayCount = 1,
                        targetDays = 1,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 0.0,
                        lastHandPh = 7.2,
                        phDrift = null,
                        startedAt = "2026-12-12",
                        sourceSummary = "Chờ chọn lô giống từ HPBR_1 hoặc Carboy 20L",
                        thiosulfateNeutralized = false,
                        chlorineResidualPpm = 40.0
                    )
                ),
                availableSeedSources = listOf(
                    SeedSourceOption("CYC-HP1-2612", "CYC-HP1-2612 · HPBR_1 (Chlorella BSR · OD 1.65)", "Chlorella sp. BSR-1968", "HPBR_1", 1.65, "ST-BSR-G0-01", "HPBR_1M3"),
                    SeedSourceOption("SD-20L-MAIN-01", "SD-20L-MAIN-01 · 12 Carboy 20L (OD 0.91)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.91, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stepId = "bsr_s6",
                code = "B6",
                title = "Theo dõi Tăng sinh Bể 4m³ (OD680 & pH đối chuẩn)",
                category = "DAILY_MONITOR",
                categoryLabel = "Theo dõi hằng ngày & pH RS485",
                durationDays = 4.0,
                repeatEveryDays = 2.0,
                odTarget = 1.25,
                description = "Soi hình thái, đo OD680nm, vớt côn trùng, cạo màng bám hằng ngày; đo pH đối chuẩn RS485 mỗi 2 ngày.",
                checklist = listOf(
                    "Soi kính hiển vi kiểm tra hình thái tảo",
                    "Đo mật độ quang OD680nm hằng ngày",
                    "Vớt côn trùng mặt nước & cạo thành bể",
                    "Đo pH đối chuẩn cảm biến RS485 (|ΔpH| ≤ 0.25)"
                ),
                targetUnitIds = listOf("Raceway_1", "Raceway_2", "Raceway_3"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_1",
                        unitName = "Bể Raceway 1 (4 m³)",
                        lotCode = "CYC-RW1-2612",
                        strain = "Chlorella vulgaris ĐN-198",
                        stage = "HARVEST_LOOP",
                        stageLabel = "Thu hoạch định kỳ (2 ngày/lần)",
                        isPrimaryInStep = true,
                        dayCount = 10,
                        targetDays = 4,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 1.32,
                        lastHandPh = 7.62,
                        phDrift = 0.04,
                        startedAt = "2026-12-03",
                        nextHarvestDue = "2026-12-12",
                        nextNutrientDue = "2026-12-13",
                        nextReseedDue = "2026-12-14",
                        harvestCount = 3,
                        totalDryKg = 2.45,
                        sourceLotCode = "CYC-HP3-2612",
                        rootLotCode = "ST-CHL-G0-01",
                        sourceSummary = "Cấy 1 m³ giống từ HPBR_3 (CYC-HP3-2612)",
                        lineageChain = rw1Chain,
                        reseedHistory = listOf(ReseedEntry("SD-20L-SOLO-01", "2026-12-08", "+6×20L (OD 0.88)", "KS. Lê Minh Khoa")),
                        liveScada = LiveScadaMini(7.58, 28.4, 8.2, 690.0)
                    ),
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_3",
                        unitName = "Bể Raceway 3 (4 m³)",
                        lotCode = "CYC-RW3-2612",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "GROWING",
                        stageLabel = "Đang tăng sinh (Ngày 4/5)",
                        isPrimaryInStep = true,
                        dayCount = 4,
                        targetDays = 5,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 0.88,
                        lastHandPh = 7.55,
                        phDrift = -0.05,
                        startedAt = "2026-12-08",
                        nextHarvestDue = "2026-12-14",
                        nextNutrientDue = "2026-12-13",
                        nextReseedDue = "2026-12-14",
                        sourceLotCode = "CYC-HP1-2612",
                        rootLotCode = "ST-BSR-G0-01",
                        sourceSummary = "Cấy 1 m³ giống từ HPBR_1 (CYC-HP1-2612)",
                        lineageChain = rw3Chain,
                        liveScada = LiveScadaMini(7.6, 28.1, 7.8, 685.0)
                    )
                ),
                tasks = listOf(
                    SopTask(106, "DAILY_CHECK", "Raceway_1", "Theo dõi hằng ngày Raceway_1: Hình thái · OD680 · Vớt côn trùng", "Đo OD680nm, kiểm tra tế bào & đối chiếu pH cảm biến RS485", "Mục tiêu OD ≥ 1.25", "2026-12-12", "NORMAL"),
                    SopTask(107, "PH_CAL_2D", "Raceway_3", "Đo pH đối chuẩn cảm biến SCADA — Raceway_3", "Kiểm tra độ lệch |pH tay − pH RS485| ≤ 0.25", "Cảnh báo nếu |ΔpH| > 0.25", "2026-12-11", "HIGH", status = "OVERDUE")
                ),
                stats = StepStats(2, 2, 2, 1, 1, "danger")
            ),
            WorkflowStep(
                stepId = "bsr_s7",
                code = "B7",
                title = "Thu hoạch định kỳ 20–30% Bể 4m³ (2 ngày/lần)",
                category = "HARVEST_LOOP",
                categoryLabel = "Thu hoạch bán liên tục",
                repeatEveryDays = 2.0,
                harvestPct = 25.0,
                dryingMaxC = 50.0,
                description = "Thu 20–30% bể mỗi 2 ngày. Nhánh A: ép & sấy < 50°C. Nhánh B: giữ tảo cô đặc (không ép) chuyển Trụ 80L.",
                targetUnitIds = listOf("Raceway_1", "Raceway_2"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_1",
                        unitName = "Bể Raceway 1 (4 m³)",
                        lotCode = "CYC-RW1-2612",
                        strain = "Chlorella vulgaris ĐN-198",
                        stage = "HARVEST_LOOP",
                        stageLabel = "Đến hạn thu 25% hôm nay",
                        isPrimaryInStep = true,
                        dayCount = 10,
                        targetDays = 2,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 1.32,
                        lastHandPh = 7.62,
                        phDrift = 0.04,
                        startedAt = "2026-12-03",
                        nextHarvestDue = "2026-12-12",
                        harvestCount = 3,
                        totalDryKg = 2.45,
                        sourceLotCode = "CYC-HP3-2612",
                        rootLotCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain,
                        liveScada = LiveScadaMini(7.58, 28.4, 8.2, 690.0)
                    )
                ),
                tasks = listOf(
                    SopTask(108, "HARVEST_2D", "Raceway_1", "Thu hoạch định kỳ 25% — Raceway_1 (1.000 L)", "Chọn nhánh Sấy < 50°C hoặc chuyển tảo cô đặc sang Trụ 80L", "Thu 25% (1.000 L) · Sấy < 50°C", "2026-12-12", "HIGH")
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s8",
                code = "B8",
                title = "Bổ sung 25% Dinh dưỡng (5 ngày/lần)",
                category = "NUTRIENT_TOPUP",
                categoryLabel = "Bổ sung Dinh dưỡng",
                repeatEveryDays = 5.0,
                description = "Hòa tan 25% muối dinh dưỡng trong bồn pha môi trường, bơm đa lượng trước rồi vi lượng.",
                targetUnitIds = listOf("Raceway_1", "Raceway_2", "Raceway_3"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_1",
                        unitName = "Bể Raceway 1 (4 m³)",
                        lotCode = "CYC-RW1-2612",
                        strain = "Chlorella vulgaris ĐN-198",
                        stage = "HARVEST_LOOP",
                        stageLabel = "Hạn bổ sung MT: 13/12",
                        isPrimaryInStep = true,
                        dayCount = 10,
                        targetDays = 5,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 1.32,
                        lastHandPh = 7.62,
                        phDrift = 0.04,
                        startedAt = "2026-12-03",
                        nextNutrientDue = "2026-12-13",
                        sourceLotCode = "CYC-HP3-2612",
                        rootLotCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain
                    )
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stepId = "bsr_s9",
                code = "B9",
                title = "Bổ sung Giống mới 6×20L (6 ngày/lần)",
                category = "RESEED_TOPUP",
                categoryLabel = "Bổ sung Giống định kỳ",
                repeatEveryDays = 6.0,
                odTarget = 0.8,
                description = "Cấp bổ sung 06 bình Carboy 20L (120 L, OD > 0.8) vào mỗi bể 4m³ để giữ trẻ hóa quần thể.",
                targetUnitIds = listOf("Raceway_1", "Raceway_2"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "cycle",
                        unitId = "Raceway_1",
                        unitName = "Bể Raceway 1 (4 m³)",
                        lotCode = "CYC-RW1-2612",
                        strain = "Chlorella vulgaris ĐN-198",
                        stage = "HARVEST_LOOP",
                        stageLabel = "Hạn bổ sung giống: 14/12",
                        isPrimaryInStep = true,
                        dayCount = 10,
                        targetDays = 6,
                        volumeL = 4000.0,
                        bottleCount = 1,
                        lastOd = 1.32,
                        lastHandPh = 7.62,
                        phDrift = 0.04,
                        startedAt = "2026-12-03",
                        nextReseedDue = "2026-12-14",
                        sourceLotCode = "CYC-HP3-2612",
                        rootLotCode = "ST-CHL-G0-01",
                        lineageChain = rw1Chain
                    )
                ),
                availableSeedSources = listOf(
                    SeedSourceOption("SD-20L-SOLO-01", "SD-20L-SOLO-01 · 6 bình 20L (OD 0.88)", "Chlorella sp. BSR-1968", "CARBOY_20L_POOL", 0.88, "ST-BSR-G0-01", "SEED_20L")
                ),
                stats = StepStats(1, 1, 0, 0, 0, "emerald")
            ),
            WorkflowStep(
                stepId = "bsr_s10",
                code = "B10",
                title = "Vệ sinh & Trung hòa 4 Trụ Lipid 80L",
                category = "LIPID_CIP",
                categoryLabel = "CIP Trụ 80L (Clo = 0)",
                durationDays = 1.0,
                tccaPpm = 100.0,
                thiosulfatePpm = 150.0,
                requiresInterlock = true,
                description = "Ngâm khử trùng TCCA 100 ppm (8 g/trụ), bắt buộc trung hòa Thiosunphat 150 ppm (12 g/trụ, Clo dư = 0 ppm).",
                targetUnitIds = listOf("TR_80L_4", "TR_80L_1"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "lipid_run",
                        unitId = "TR_80L_4",
                        unitName = "Trụ Tích lũy Lipid 80L — Trụ 4",
                        lotCode = "LP-80L-04",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "CIP_1D",
                        stageLabel = "Đang ngâm TCCA 100 ppm (Chờ trung hòa)",
                        isPrimaryInStep = true,
                        dayCount = 1,
                        targetDays = 1,
                        volumeL = 80.0,
                        bottleCount = 1,
                        lastOd = 0.0,
                        startedAt = "2026-12-12",
                        dueAt = "2026-12-18",
                        sourceSummary = "Cần trung hòa 12 g Thiosunphat (Clo = 0 ppm) trước khi nạp tảo cô đặc",
                        thiosulfateNeutralized = false,
                        chlorineResidualPpm = 100.0
                    )
                ),
                tasks = listOf(
                    SopTask(110, "LIPID_CIP_1D", "TR_80L_4", "Trung hòa Thiosunphat 150ppm — TR_80L_4", "Xác nhận trung hòa 12 g Thiosunphat & Clo dư = 0 ppm", "8 g TCCA → 12 g Thiosunphat", "2026-12-12", "HIGH", 1)
                ),
                stats = StepStats(1, 1, 1, 0, 0, "amber")
            ),
            WorkflowStep(
                stepId = "bsr_s11",
                code = "B11",
                title = "Stress Tích lũy Lipid (5 ngày) & Thu 100%",
                category = "LIPID_STRESS",
                categoryLabel = "Stress Lipid 80L & Sấy < 50°C",
                durationDays = 5.0,
                harvestPct = 100.0,
                dryingMaxC = 50.0,
                description = "Theo dõi tránh lắng đáy & nổi bọt suốt 5 ngày; ngày cuối thu 100% trụ, ép, tạo sợi & sấy < 50°C qua đêm.",
                targetUnitIds = listOf("TR_80L_1", "TR_80L_3"),
                items = listOf(
                    StepUnitItem(
                        itemKind = "lipid_run",
                        unitId = "TR_80L_3",
                        unitName = "Trụ Tích lũy Lipid 80L — Trụ 3",
                        lotCode = "LP-80L-03",
                        strain = "Chlorella sp. BSR-1968",
                        stage = "HARVEST_READY",
                        stageLabel = "Đủ 5 ngày stress — Sẵn thu 100%",
                        isPrimaryInStep = true,
                        dayCount = 5,
                        targetDays = 5,
                        volumeL = 80.0,
                        bottleCount = 1,
                        lastOd = 2.72,
                        startedAt = "2026-12-07",
                        dueAt = "2026-12-12",
                        sourceLotCode = "HV-2026-044",
                        rootLotCode = "ST-CHL-G0-01",
                        sourceSummary = "Đủ 6 ngày (1d CIP + 5d stress) — Thu 100% & sấy < 50°C",
                        lineageChain = lip1Chain
                    ),
                    StepUnitItem(
                        itemKind = "lipid_run",
                        unitId = "TR_80L_1",
                        unitName = "Trụ Tích lũy Lipid 80L — Trụ 1",
                        lotCode = "LP-80L-01",
                        strain = "Chlorella vulgaris ĐN-198",
                        stage = "STRESS_5D",
                        stageLabel = "Stress tích lũy Lipid (Ngày 4/5)",
                        isPrimaryInStep = true,
                        dayCount = 4,
                        targetDays = 5,
                        volumeL = 80.0,
                        bottleCount = 1,
                        lastOd = 2.45,
                        startedAt = "2026-12-08",
                        dueAt = "2026-12-13",
                        sourceLotCode = "HV-2026-044",
                        rootLotCode = "ST-CHL-G0-01",
                        sourceSummary = "Nhận tảo cô đặc từ Raceway_1 (HV-2026-044)",
                        lineageChain = lip1Chain
                    )
                ),
                tasks = listOf(
                    SopTask(111, "LIPID_HARVEST_6D", "TR_80L_3", "Thu hoạch 100% sinh khối giàu Lipid — TR_80L_3", "Thu 100% trụ, ép khô, tạo sợi & sấy < 50°C qua đêm", "Thu 100% (80 L) · Sấy < 50°C", "2026-12-11", "CRITICAL", status = "OVERDUE")
                ),
                availableSeedSources = listOf(
                    SeedSourceOption("HV-2026-044", "HV-2026-044 · Tảo cô đặc Raceway_1 (9.0 kg tươi)", "Chlorella vulgaris ĐN-198", "Raceway_1", 1.28, "ST-CHL-G0-01", "HARVEST")
                ),
                stats = StepStats(2, 2, 1, 1, 0, "danger")
            )
        ),
        quickDailyUnits = listOf(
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
        lipidRuns = listOf(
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
    )

    // Live Twin
    val demoTwinState = TwinStateSnapshot(
        timestamp = "2026-12-12T08:45:00",
        externalSource = "DEMO_OFFLINE",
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
        alerts = listOf(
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
        total = 42,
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
