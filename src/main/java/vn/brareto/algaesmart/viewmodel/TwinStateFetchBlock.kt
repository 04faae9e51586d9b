/*
 * Fetches the twin-state snapshot through the view model's API and turns any thrown exception into
 * a failed Result.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.TwinStateSnapshot

internal class TwinStateFetchBlock(private val model: AlgaeSmartViewModel) {

    suspend operator fun invoke(): Result<TwinStateSnapshot> =
        runCatching { model.api.fetchTwinState() }
}
