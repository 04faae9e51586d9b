/*
 * Holds one lot's decoded lineage detail; every field has a default, so keys missing from the
 * input become an empty lot or empty lists.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "secondary_inputs" is mapped to secondaryInputs; the other keys match their
 * property names.
 */
@Serializable
data class LotLineageDetailResponse(
    val node: GenealogyLot = GenealogyLot(),
    val ancestors: List<LineageNode> = emptyList(),
    @SerialName("secondary_inputs")
    val secondaryInputs: List<SecondaryInput> = emptyList(),
    val descendants: List<DescendantNode> = emptyList(),
    val logs: List<FieldLog> = emptyList(),
)
