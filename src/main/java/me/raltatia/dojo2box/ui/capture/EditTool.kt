/*
 * Names the two editing modes, MASK and ANNOTATE, as plain constants.
 */
package me.raltatia.dojo2box.ui.capture

enum class EditTool { MASK, ANNOTATE }
