/*
 * Names a technology version for the scanners; DEFAULT is the only value.
 */
package com.oblevex.justinmobile.sdk.common

enum class TechnologyVersion { DEFAULT }
