/*
 * An exception that carries only a message, such as the scanner's missing-permission error.
 */
package com.oblevex.justinmobile.sdk.exceptions

class JustinException(message: String) : Exception(message)
