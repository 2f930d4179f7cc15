package me.raltatia.dojo2box.ui.review

/** An entry's text plus its optional date. */
data class ReviewEntryValue(val text: String, val date: String?)
