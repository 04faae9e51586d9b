/*
 * Writes a given list of field logs to a file in the "exports" folder of the app cache, and
 * returns that file with its MIME type and file name. The format string picks one of three
 * outputs: JSON through the api's json serializer, a one-page HTML table, or CSV, which is used
 * for every other value. Each format always writes to the same file name, so a new export in that
 * format replaces the last one.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import vn.brareto.algaesmart.data.DownloadedExportFile
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules

internal fun AlgaeSmartViewModel.exportLogsLocally(format: String, filtered: List<FieldLog>): DownloadedExportFile {
        // The result of mkdirs is ignored, so a folder that already exists is fine; if the write
        // fails, writeText throws to the caller.
        val outDir = File(getApplication<Application>().cacheDir, "exports").also { it.mkdirs() }
        // Lowercasing makes the match ignore case, so "JSON" and "Report" pick their branches,
        // while "csv", "" or any unknown value falls through to CSV.
        val normalized = format.lowercase()
        return when (normalized) {
            "json" -> {
                val fname = "AlgaeSmart_NhatKy_CucBo.json"
                val f = File(outDir, fname)
                // The whole list is written as one JSON array, so an empty list gives [].
                f.writeText(api.json.encodeToString(ListSerializer(FieldLog.serializer()), filtered), Charsets.UTF_8)
                DownloadedExportFile(f, "application/json", fname)
            }
            "report" -> {
                val fname = "AlgaeSmart_BaoCao_A4.html"
                val f = File(outDir, fname)
                // Builds one row per log with eight cells. Text fields go through htmlEscape,
                // while od680 and handPh are put in as numbers and become empty cells when null.
                // The report leaves out sourceLotCode and title, which the CSV includes.
                val trs = filtered.joinToString("") { l: FieldLog ->
                    "<tr><td>${htmlEscape(l.loggedAt)}</td><td>${htmlEscape(MesDomainRules.friendlyStationName(l.unitId))}</td><td>${htmlEscape(l.stepCode)}</td><td>${htmlEscape(l.lotCode)}</td><td>${l.od680 ?: ""}</td><td>${l.handPh ?: ""}</td><td>${htmlEscape(l.operatorName)}</td><td>${htmlEscape(l.notes)}</td></tr>"
                }
                val html = buildString {
                    append("<!DOCTYPE html><html lang=\"vi\"><head><meta charset=\"utf-8\"><title>Báo cáo Nhật ký AlgaeSmart</title>")
                    append("<style>body{font-family:sans-serif;padding:20px}table{border-collapse:collapse;width:100%}th,td{border:1px solid #cbd5e1;padding:6px;font-size:12px}</style></head><body>")
                    append("<h2>Nhật ký Vận hành Trại Vi tảo Cơ sở Mẫu × Đối tác Mẫu</h2>")
                    append("<table><thead><tr><th>Thời gian</th><th>Bể/Trụ</th><th>Bước</th><th>Mã lô</th><th>OD680</th><th>pH</th><th>Người ghi</th><th>Ghi chú</th></tr></thead><tbody>")
                    // With an empty list the table keeps its header and has an empty body.
                    append(trs)
                    append("</tbody></table></body></html>")
                }
                f.writeText(html, Charsets.UTF_8)
                DownloadedExportFile(f, "text/html", fname)
            }
            else -> {
                val fname = "AlgaeSmart_NhatKy_CucBo.csv"
                val f = File(outDir, fname)
                val b = buildString {
                    // Leading BOM so spreadsheet apps detect UTF-8
                    append("\uFEFFThời gian,Bể/Trụ,Bước,Mã lô,Nguồn gốc,Tiêu đề,OD680,pH tay,Người thực hiện,Ghi chú\n")
                    // Each row holds ten values in header order, each passed through csvCell and
                    // joined with commas; null readings become empty strings first.
                    filtered.forEach { l: FieldLog ->
                        append(
                            listOf(
                                l.loggedAt,
                                MesDomainRules.friendlyStationName(l.unitId),
                                l.stepCode,
                                l.lotCode,
                                l.sourceLotCode,
                                l.title,
                                l.od680?.toString() ?: "",
                                l.handPh?.toString() ?: "",
                                l.operatorName,
                                l.notes,
                            ).joinToString(",") { csvCell(it) },
                        )
                        // Every row ends with a newline, including the last, so an empty list
                        // gives only the BOM and the header line.
                        append("\n")
                    }
                }
                f.writeText(b, Charsets.UTF_8)
                DownloadedExportFile(f, "text/csv", fname)
            }
        }
    }
