/*
 * Logging contract with three levels; an error may also carry a throwable.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

interface ILogger {
    fun debug(message: String)

    fun warn(message: String)

    fun error(message: String)

    fun error(message: String, throwable: Throwable)
}
