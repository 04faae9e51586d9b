/*
 * Fetches the SOP dashboard and turns any thrown exception into a failed Result.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.SopDashboard

internal suspend fun AlgaeSmartViewModel.fetchDashboardResult(): Result<SopDashboard> =
    runCatching { api.fetchSopDashboard() }
