/*
 * A splash image file and its link, where either one may be null.
 */
package com.milanor.commerce.intro

import androidx.annotation.Keep
import java.io.File

@Keep
data class SplashResult(
    val imageFile: File?,
    val linkUrl: String?
)
