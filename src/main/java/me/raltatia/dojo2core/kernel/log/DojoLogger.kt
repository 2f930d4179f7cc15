package me.raltatia.dojo2core.kernel.log

/** Logging seam of the shared library; plain Kotlin, so kernel code logs without Android. */
interface DojoLogger {
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable? = null)

    companion object {
        @Volatile
        private var current: DojoLogger = ConsoleLogger

        /** The process-wide logger: the console until [setDefault] installs another. */
        val default: DojoLogger get() = current

        fun setDefault(logger: DojoLogger) {
            current = logger
        }
    }
}

/** Writes each line to standard error; the default before an app installs its logger. */
private object ConsoleLogger : DojoLogger {
    override fun debug(tag: String, message: String) = write("D", tag, message, null)
    override fun info(tag: String, message: String) = write("I", tag, message, null)
    override fun warn(tag: String, message: String) = write("W", tag, message, null)
    override fun error(tag: String, message: String, throwable: Throwable?) = write("E", tag, message, throwable)

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
