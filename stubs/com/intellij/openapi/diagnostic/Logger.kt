// Stand-in for the IDE's logger: warnings and errors go to standard error; debug lines too
// when the system property `idea.log.debug` is true.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

    fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    fun warn(message: String, error: Throwable? = null) = log("WARN", message, error)

    fun error(message: String, error: Throwable? = null) = log("ERROR", message, error)

    private fun log(level: String, message: String, error: Throwable?) {
        System.err.println("[$level] $category: $message" + (error?.let { " ($it)" } ?: ""))
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)

        @JvmStatic
        fun getInstance(type: Class<*>): Logger = Logger("#" + type.name)
    }
}
