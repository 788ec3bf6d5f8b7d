/*
 * Holds a Gson-deserialized app configuration, keeping raw nullable fields private and exposing
 * non-null getters that substitute defaults. The logo getters decode the logo string through
 * ImageHelper and fall back to bundled resources when that yields null. They read App.instance, so
 * the application instance must exist before they are called.
 */
package com.jalneto.firstaudit.dpModel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.gson.annotations.SerializedName
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.drawable
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.helper.scale

/**
 * An explicit JSON null can still land in these nullable fields, which is why each getter below
 * replaces null.
 */
data class AppConfigurationMapper(
    @SerializedName("logo")
    private val _logo: String? = "",
    @SerializedName("app_alias")
    private val _appAlias: String? = "",
    @SerializedName("colors")
    val colors: Colors = Colors(),
    @SerializedName("email")
    val email: Email = Email(),
    @SerializedName("pdf_path")
    private val _pdfPath: String? = "",
    @SerializedName("copyright")
    private val _copyright: String? = "",
    @SerializedName("enabled_modules")
    val enabledModules: EnabledModules = EnabledModules(),
    @SerializedName("pdf_name")
    private val _pdfName: String? = "",
    @SerializedName("pdf_slugs")
    private val _pdfSlugs: String? = "",
    @SerializedName("pdf_item_size")
    private val _pdfItemSize: String? = "50px",
) {

    val logo: Bitmap?
        get() {
            // Decoding is skipped only for an empty string, and a failed decode also falls back to
            // the bundled first_audit_logo resource.
            var bMap = if (_logo != "") ImageHelper.getBitmap(_logo) else null
            if (bMap == null) {
                bMap = BitmapFactory.decodeResource(
                    App.instance!!.resources,
                    R.drawable.first_audit_logo
                )
            }
            return bMap
        }

    val drawableLogo: Drawable?
        get() {
            // Unlike logo, both null and empty skip decoding here, and the decoded bitmap is
            // passed through scale(50) before wrapping.
            val bMap = if (!_logo.isNullOrEmpty()) ImageHelper.getBitmap(_logo)?.scale(50) else null
            return if (bMap == null) {
                App.instance!!.drawable(R.drawable.firstaudit_icon)
            } else {
                BitmapDrawable(App.instance!!.resources, bMap)
            }

        }

    val appAlias: String
        get() = if (_appAlias.isNullOrEmpty()) "default" else _appAlias

    val pdfPath: String
        get() = _pdfPath ?: ""

    val copyright: String
        get() = _copyright ?: ""

    val pdfName: String
        get() = _pdfName ?: ""

    val pdfSlugs: String
        get() = _pdfSlugs ?: ""

    /**
     * Uses the same "50px" as the constructor default when JSON supplies null.
     */
    val pdfItemSize: String
        get() = _pdfItemSize ?: "50px"

}
