package com.oblevex.justinmobile.sdk.common

/**
 * Marks a class that tests may extend or mock.
 */
@Target(AnnotationTarget.CLASS)
annotation class OpenForTesting
