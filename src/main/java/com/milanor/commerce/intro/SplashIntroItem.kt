/*
 * One splash intro entry read by Gson, with its JSON keys mapped to fields.
 */
package com.milanor.commerce.intro

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SplashIntroItem(
    val url: String,
    @SerializedName("link_url")
    val linkUrl: String,
    @SerializedName("slot_no")
    val slotNo: String
)
