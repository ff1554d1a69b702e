/*
 * The splash intro payload, a version string plus its intro entries.
 */
package com.milanor.commerce.intro

import androidx.annotation.Keep

@Keep
data class SplashIntroResponse(
    val version: String,
    val list: List<SplashIntroItem>
)
