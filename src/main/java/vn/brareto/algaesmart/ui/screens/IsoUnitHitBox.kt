/*
 * Pairs a unit id string with the rectangle bounds it covers.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.ui.geometry.Rect

internal data class IsoUnitHitBox(val unitId: String, val bounds: Rect)
