package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor. Gson uses it, so a missing
 * key keeps the default here, while an explicit JSON null overwrites it with null. The getters
 * below handle that null.
 */
data class Question(
    @SerializedName("description")
    private val _description: String? = "",
    @SerializedName("description_tr")
    private val _descriptionTr: String? = "",
    @SerializedName("a1_description")
    private val _a1Description: String? = "",
    @SerializedName("a2_description")
    private val _a2Description: String? = "",
    @SerializedName("a3_description")
    private val _a3Description: String? = "",
    @SerializedName("a4_description")
    private val _a4Description: String? = "",
    @SerializedName("a5_description")
    private val _a5Description: String? = "",
    @SerializedName("a6_description")
    private val _a6Description: String? = "",
    @SerializedName("a7_description")
    private val _a7Description: String? = "",
    @SerializedName("a8_description")
    private val _a8Description: String? = "",
    @SerializedName("a9_description")
    private val _a9Description: String? = "",
    @SerializedName("a10_description")
    private val _a10Description: String? = "",
    @SerializedName("type")
    private val _type: String? = "",
    @SerializedName("sortnumber")
    private val _sortnumber: Int? = 0,

    @SerializedName("predefined_answer")
    private val _predefinedAnswer: Int? = 0,

    @SerializedName("infobox")
    private val _infobox: String? = "",

    @SerializedName("infobox_url")
    private val _infoBoxUrl: String? = "",

    @SerializedName("required")
    private val _required: Int? = 0,
    @SerializedName("show_commentfield")
    private val _showCommentField: Int? = 1,

    @SerializedName("show_photofield")
    private val _showPhotoField: Int? = 1,

    @SerializedName("photo_required")
    private val _photoRequired: Int? = 0,

    @SerializedName("value_max")
    private val _valueMax: Float? = 0f,

    @SerializedName("value_min")
    private val _valueMin: Float? = 0f,

    @SerializedName("is_deficiency")
    private val _isDeficiency: Int? = -1,

    @SerializedName("dropdown_dataset_values")
    private val _dropdown_dataset_values: List<String>? = listOf(),

    val dependencies: List<Dependency>? = listOf()
) {
    // Throws IllegalArgumentException only when the JSON held an explicit null; a missing key
    // yields "". After require, the field is smart-cast to non-null.
    @Throws(IllegalArgumentException::class)
    fun getDescription(): String {
        require(_description != null) {
            "description is required"
        }
        return _description
    }

    fun getDescriptionTranslate(): String {
        return _descriptionTr ?: ""
    }

    fun getA1Description(): String {
        return _a1Description ?: ""
    }

    fun getA2Description(): String {
        return _a2Description ?: ""
    }

    fun getA3Description(): String {
        return _a3Description ?: ""
    }

    fun getA4Description(): String {
        return _a4Description ?: ""
    }

    fun getA5Description(): String {
        return _a5Description ?: ""
    }

    fun getA6Description(): String {
        return _a6Description ?: ""
    }

    fun getA7Description(): String {
        return _a7Description ?: ""
    }

    fun getA8Description(): String {
        return _a8Description ?: ""
    }

    fun getA9Description(): String {
        return _a9Description ?: ""
    }

    fun getA10Description(): String {
        return _a10Description ?: ""
    }

    @Throws(IllegalArgumentException::class)
    fun getType(): String {
        require(_type != null) {
            "type is required"
        }
        return _type
    }

    // A missing key gives 0 rather than an exception; only an explicit null throws.
    @Throws(IllegalArgumentException::class)
    fun getSortNumber(): Int {
        require(_sortnumber != null) {
            "sortnumber is required"
        }
        return _sortnumber
    }

    @Throws(IllegalArgumentException::class)
    fun getPredefinedAnswer(): Int {
        require(_predefinedAnswer != null) {
            "predefinedAnswer is required"
        }
        return _predefinedAnswer
    }

    fun getInfoBox(): String {
        return _infobox ?: ""
    }

    fun getInfoBoxUrl(): String {
        return _infoBoxUrl ?: ""
    }

    fun getRequired(): Int
    {
        return (_required ?: 0);
    }

    fun getPhotoRequired() : Int
    {
        return (_photoRequired ?: 0);
    }

    // A missing key keeps the default 1, but an explicit null reads as 0 here.
    fun getShowCommentField():Int
    {
        return (_showCommentField ?: 0);
    }

    // As with the comment field, a missing key gives 1 and an explicit null gives 0.
    fun getShowPhotoField():Int
    {
        return (_showPhotoField ?: 0);
    }

    //gets a flag from backend if this question is related to deficiency yes/no
    fun getDeficiency(): Int {
        // A missing key leaves -1, while an explicit null returns 0, so the result differs between
        // those two cases.
        return _isDeficiency ?: 0
    }

    fun getValueMax(): Float {
        return (_valueMax ?: 0f)
    }

    fun getValueMin(): Float {
        return (_valueMin ?: 0f)
    }

    fun getDropdownDataSetValues(): List<String> {
        return (_dropdown_dataset_values ?: listOf())
    }

}
