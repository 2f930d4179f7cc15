package me.raltatia.dojo2core.platform.log

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.raltatia.dojo2core.kernel.log.DojoLogger

/** Writes to [Log] and keeps the last [capacity] lines, oldest first, for an in-app log viewer. */
class AndroidLogger(private val capacity: Int) : DojoLogger {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
        keep("D", tag, message)
    }

    override fun info(tag: String, message: String) {
        Log.i(tag, message)
        keep("I", tag, message)
    }

    override fun warn(tag: String, message: String) {
        Log.w(tag, message)
        keep("W", tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
        keep("E", tag, message + (throwable?.let { ": $it" } ?: ""))
    }

    private fun keep(level: String, tag: String, message: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        _lines.update { (it + "$time $level/$tag: $message").takeLast(capacity) }
    }
}

/** The process's logger. */
val androidLogger = AndroidLogger(capacity = 500)
