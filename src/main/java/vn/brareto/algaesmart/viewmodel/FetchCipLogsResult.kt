/*
 * Fetches CIP logs and turns any thrown exception into a failed Result.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.CipLog

internal suspend fun AlgaeSmartViewModel.fetchCipLogsResult(): Result<List<CipLog>> =
    runCatching { api.fetchCipLogs() }
