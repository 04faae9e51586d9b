/*
 * Lists the five tone choices a badge can be given.
 */
package vn.brareto.algaesmart.ui.components

enum class BadgeTone {
    EMERALD,
    CYAN,
    AMBER,
    DANGER,
    NEUTRAL
}
