package me.raltatia.dojo2box.ui.review

/** Failure for one entry in a file batch: the id plus its HTTP status code (null = no HTTP status). */
data class FileFailure(val id: String, val code: Int?)
