/*
 * Holds one question record read by Gson from the JSON keys named in each SerializedName, storing
 * every raw value in a nullable private field and exposing it through a non-null getter. A JSON
 * null can still reach these fields, so each getter decides what null means. The description,
 * type, sortNumber and predefinedAnswer getters throw IllegalArgumentException on null. Every
 * other getter quietly falls back to an empty string, zero or an empty list.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy cover all constructor parameters, including the
 * private raw fields and dependencies.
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
    @get:Throws(IllegalArgumentException::class)
    val description: String get() {
        // On null this throws IllegalArgumentException with the given message, so callers get a
        // failure rather than an empty text. When it passes, Kotlin smart-casts _description to
        // String for the return.
        require(_description != null) {
            "description is required"
        }
        return _description
    }

    // Optional text: a null translation reads as "", so callers cannot tell a missing translation
    // from an empty one.
    val descriptionTranslate: String get() {
        return _descriptionTr ?: ""
    }

    // Each of the ten answer-option labels follows the same rule, with null read as "".
    val a1Description: String get() {
        return _a1Description ?: ""
    }

    val a2Description: String get() {
        return _a2Description ?: ""
    }

    val a3Description: String get() {
        return _a3Description ?: ""
    }

    val a4Description: String get() {
        return _a4Description ?: ""
    }

    val a5Description: String get() {
        return _a5Description ?: ""
    }

    val a6Description: String get() {
        return _a6Description ?: ""
    }

    val a7Description: String get() {
        return _a7Description ?: ""
    }

    val a8Description: String get() {
        return _a8Description ?: ""
    }

    val a9Description: String get() {
        return _a9Description ?: ""
    }

    val a10Description: String get() {
        return _a10Description ?: ""
    }

    @get:Throws(IllegalArgumentException::class)
    val type: String get() {
        // Same guard as description: a null type throws instead of falling back to "".
        require(_type != null) {
            "type is required"
        }
        return _type
    }

    @get:Throws(IllegalArgumentException::class)
    val sortNumber: Int get() {
        // Unlike required below, a null sortnumber throws rather than becoming 0.
        require(_sortnumber != null) {
            "sortnumber is required"
        }
        return _sortnumber
    }

    @get:Throws(IllegalArgumentException::class)
    val predefinedAnswer: Int get() {
        require(_predefinedAnswer != null) {
            "predefinedAnswer is required"
        }
        return _predefinedAnswer
    }

    val infoBox: String get() {
        return _infobox ?: ""
    }

    val infoBoxUrl: String get() {
        return _infoBoxUrl ?: ""
    }

    val required: Int get()
    {
        // The flag stays an Int, not a Boolean, and null reads as 0.
        return (_required ?: 0);
    }

    val photoRequired: Int get()
    {
        return (_photoRequired ?: 0);
    }

    val showCommentField: Int get()
    {
        // The constructor default is 1 when the argument is omitted, but an explicit null reaches
        // this getter and reads as 0.
        return (_showCommentField ?: 0);
    }

    val showPhotoField: Int get()
    {
        return (_showPhotoField ?: 0);
    }

    //gets a flag from backend if this question is related to deficiency yes/no
    val deficiency: Int get() {
        // The constructor default is -1 when the argument is omitted, while a null reads as 0.
        // Callers can therefore see -1, 0 or the backend's value.
        return _isDeficiency ?: 0
    }

    val valueMax: Float get() {
        // Null reads as 0f, and nothing checks valueMin <= valueMax.
        return (_valueMax ?: 0f)
    }

    val valueMin: Float get() {
        return (_valueMin ?: 0f)
    }

    val dropdownDataSetValues: List<String> get() {
        // Null reads as an empty list, so callers can iterate without a null check.
        return (_dropdown_dataset_values ?: listOf())
    }

}
