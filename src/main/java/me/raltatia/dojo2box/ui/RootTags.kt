package me.raltatia.dojo2box.ui

/**
 * Each tag value must stay distinct so it identifies a single element.
 */
public object RootTags {
    public const val BACK: String = "root-back"
    /** Tag of the debug-log action. */
    public const val DEBUG_LOG_ACTION: String = "root-debug-log-action"
}
