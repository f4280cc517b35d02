package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

/**
 * Gives loggers that write to Android's log, tagged with the simple name of the class.
 */
object LoggerFactory {
    /**
     * The tag is the simple name alone, so same-named classes in different packages share a tag;
     * tests look logs up by it, such as "AesRsaCipher".
     */
    fun getLogger(clazz: Class<*>): ILogger {
        return AndroidLogger(clazz.simpleName)
    }

    private class AndroidLogger(private val tag: String) : ILogger {
        override fun debug(message: String) {
            Log.d(tag, message)
        }

        override fun warn(message: String) {
            Log.w(tag, message)
        }

        override fun error(message: String) {
            Log.e(tag, message)
        }

        override fun error(message: String, throwable: Throwable) {
            Log.e(tag, message, throwable)
        }
    }
}
