/*
 * Closed set of root destinations, so a `when` over it is exhaustive; only EDIT and REVIEW_DETAIL
 * carry an argument.
 */
package me.raltatia.dojo2box.ui

public sealed interface RootDestination {
    public data object CAPTURE : RootDestination
    public data object HUB : RootDestination
    /**
     * Data class: two EDIT values with the same pageId are equal.
     */
    public data class EDIT(val pageId: Int) : RootDestination
    public data object REVIEW_LIST : RootDestination
    public data class REVIEW_DETAIL(val itemId: String) : RootDestination
    public data object CANVAS : RootDestination
    /** Application log viewer. */
    public data object DEBUG_LOG : RootDestination
    public data object SETTINGS : RootDestination
}
