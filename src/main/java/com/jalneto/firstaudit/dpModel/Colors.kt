/*
 * Holds a color configuration that Gson reads from JSON keys c1 to c14, c19 to c21 and pdf_c1 to
 * pdf_c10, each a string of numbers separated by semicolons, and turns it into usable colors on
 * each read. The Int properties split their string, parse the first three parts as red, green and
 * blue, and pack them with Color.rgb. They fall back to a fixed color when the string is null,
 * empty or has fewer than three parts. The List properties return the split strings unparsed, or a
 * default of three strings when the source is null or empty. Nothing is cached: every property
 * access splits the string again, and most Int properties also write a debug log line on every
 * read.
 */
package com.jalneto.firstaudit.dpModel

import android.graphics.Color
import android.util.Log
import com.google.gson.annotations.SerializedName

data class Colors (
    @SerializedName("c1")
    private val _c1 :String?= "",
    @SerializedName("c2")
    private val _c2 : String?= "",
    @SerializedName("c3")
    private val _c3 : String?= "",
    @SerializedName("c4")
    private val _c4 : String?= "",
    @SerializedName("c5")
    private val _c5 : String?= "",
    @SerializedName("c6")
    private val _c6 : String?= "",
    @SerializedName("c7")
    private val _c7 : String?= "",
    @SerializedName("c8")
    private val _c8 : String?= "",
    @SerializedName("c9")
    private val _c9 : String?= "",
    @SerializedName("c10")
    private val _c10 : String?= "",
    @SerializedName("c11")
        private val _c11 : String? = "",
        @SerializedName("c12")
        private val _c12 : String? = "",
        @SerializedName("c13")
        private val _c13 : String? = "",
        @SerializedName("c14")
        private val _c14 : String? = "",
        @SerializedName("c19")
        private val _c19 : String? = "",
        @SerializedName("c20")
        private val _c20 : String? = "",
        @SerializedName("c21")
        private val _c21 : String? = "",
       @SerializedName("pdf_c1")
        private val _pdfC1 : String? = "",
        @SerializedName("pdf_c2")
        private val _pdfC2 : String? = "",
        @SerializedName("pdf_c3")
        private val _pdfC3 : String? = "",
        @SerializedName("pdf_c4")
        private val _pdfC4 : String? = "",
        @SerializedName("pdf_c5")
        private val _pdfC5 : String? = "",
        @SerializedName("pdf_c6")
        private val _pdfC6 : String? = "",
        @SerializedName("pdf_c7")
        private val _pdfC7 : String? = "",
        @SerializedName("pdf_c8")
        private val _pdfC8 : String? = "",
        @SerializedName("pdf_c9")
        private val _pdfC9 : String? = "",
        @SerializedName("pdf_c10")
        private val _pdfC10 : String? = ""
        )
{
    // Worked example: "46;57;64" splits into ["46","57","64"], and the result is Color.rgb(46, 57,
    // 64), an opaque color with alpha 255. Parts after the third, as in "46;57;64;128", are
    // ignored rather than read as alpha.
    val c1:Int
        get() = if (!_c1.isNullOrEmpty()){
            // The pattern ";" has no special regex meaning, so this is a plain split on
            // semicolons. Empty pieces are kept, so "10;20;" gives three parts with the last one
            // empty, and parseInt then throws NumberFormatException on it, as it also does on
            // padded parts such as " 20" in "10; 20; 30".
            var split = _c1!!.split(";".toRegex())
            // Logged under the tag configurationColor every time the property is read, because the
            // getter runs again on each access.
            Log.d("configurationColor",""+split+" Size :"+split.size)
            // Fewer than three parts, for example "255;0", skips parsing and takes the fallback
            // below. No range check happens here, so each number goes to Color.rgb exactly as
            // parsed.
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                // This is the same color as the empty-string branch and as the pdfC1 default
                // triple, and c3, c11 and c13 use it too, so changing one of these defaults may
                // mean changing the others with it.
                Color.rgb(46, 57, 64)
            }
        }else{
            // Reached for both null and "", and the log prints the raw value, null or blank, with
            // size 0.
            Log.d("configurationColor",""+_c1+" Size :"+"0")
            Color.rgb(46, 57, 64)
        }

    // Same parse as c1; its fallback 119, 204, 230 is shared with c14 and the pdfC2 default.
    val c2:Int
        get() = if (!_c2.isNullOrEmpty()){
            var split = _c2!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(119, 204, 230)
            }
        }else{
            Log.d("configurationColor",""+_c2+" Size :"+"0")
            Color.rgb(119, 204, 230)
        }

    // Parsed like c1, with the same 46, 57, 64 fallback.
    val c3:Int
        get() = if (!_c3.isNullOrEmpty()){
            var split = _c3!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(46, 57, 64)
            }
        }else{
            Log.d("configurationColor",""+_c3+" Size :"+"0")
            Color.rgb(46, 57, 64)
        }

    // Falls back to white, as do c12 and the pdfC5 default.
    val c4:Int
        get() = if (!_c4.isNullOrEmpty()){
            var split = _c4!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(255, 255, 255)
            }
        }else{
            Log.d("configurationColor",""+_c4+" Size :"+"0")
            Color.rgb(255, 255, 255)
        }

    // Fallback 92, 114, 128 matches the pdfC3 default triple.
    val c5:Int
        get() = if (!_c5.isNullOrEmpty()){
            var split = _c5!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(92, 114, 128)
            }
        }else{
            Log.d("configurationColor",""+_c5+" Size :"+"0")
            Color.rgb(92, 114, 128)
        }

    // Falls back to opaque black, as do c8, c21 and the pdfC10 default.
    val c6:Int
        get() = if (!_c6.isNullOrEmpty()){
            var split = _c6!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(0, 0, 0)
            }
        }else{
            Log.d("configurationColor",""+_c6+" Size :"+"0")
            Color.rgb(0, 0, 0)
        }

    // Fallback 204, 204, 204 is shared with c20 and the pdfC9 default.
    val c7:Int
        get() = if (!_c7.isNullOrEmpty()){
            var split = _c7!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(204, 204, 204)
            }
        }else{
            Log.d("configurationColor",""+_c7+" Size :"+"0")
            Color.rgb(204, 204, 204)
        }

    // Same parse and black fallback as c6.
    val c8:Int
        get() = if (!_c8.isNullOrEmpty()){
            var split = _c8!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(0, 0, 0)
            }
        }else{
            Log.d("configurationColor",""+_c8+" Size :"+"0")
            Color.rgb(0, 0, 0)
        }

    // Fallback 233, 233, 233 matches the pdfC4 default triple.
    val c9:Int
        get() = if (!_c9.isNullOrEmpty()){
            var split = _c9!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(233, 233, 233)
            }
        }else{
            Log.d("configurationColor",""+_c9+" Size :"+"0")
            Color.rgb(233, 233, 233)
        }

    // Fallback 210, 210, 210 is the same gray that pdfC6 to pdfC8 return for a string that is too
    // short.
    val c10:Int
        get() = if (!_c10.isNullOrEmpty()){
            var split = _c10!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(210, 210, 210)
            }
        }else{
            Log.d("configurationColor",""+_c10+" Size :"+"0")
            Color.rgb(210, 210, 210)
        }

    // Same parse and fallback as c1.
    val c11:Int
        get() = if (!_c11.isNullOrEmpty()){
            var split = _c11!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(46, 57, 64)
            }
        }else{
            Log.d("configurationColor",""+_c11+" Size :"+"0")
            Color.rgb(46, 57, 64)
        }

    // Same parse and white fallback as c4.
    val c12:Int
        get() = if (!_c12.isNullOrEmpty()){
            var split = _c12!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(255, 255, 255)
            }
        }else{
            Log.d("configurationColor",""+_c12+" Size :"+"0")
            Color.rgb(255, 255, 255)
        }

    // Same parse and fallback as c1 and c11.
    val c13:Int
        get() = if (!_c13.isNullOrEmpty()){
            var split = _c13!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(46, 57, 64)
            }
        }else{
            Log.d("configurationColor",""+_c13+" Size :"+"0")
            Color.rgb(46, 57, 64)
        }

    // Same parse and fallback as c2.
    val c14:Int
        get() = if (!_c14.isNullOrEmpty()){
            var split = _c14!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(119, 204, 230)
            }
        }else{
            Log.d("configurationColor",""+_c14+" Size :"+"0")
            Color.rgb(119, 204, 230)
        }

    // Fallback 106, 106, 106 is used by no other property here.
    val c19:Int
        get() = if (!_c19.isNullOrEmpty()){
            var split = _c19!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(106,106,106)
            }
        }else{
            Log.d("configurationColor",""+_c19+" Size :"+"0")
            Color.rgb(106, 106, 106)
        }
    // Parses like c1, but unlike the getters above, its null-or-empty branch writes no log line,
    // so only a non-empty value is logged.
    val c20:Int
        get() = if (!_c20.isNullOrEmpty()){
            var split = _c20!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(204,204,204)
            }
        }else{
            Color.rgb(204, 204, 204)
        }
    // Same shape as c20: black fallback, and no log line when the value is null or empty.
    val c21:Int
        get() = if (!_c21.isNullOrEmpty()){
            var split = _c21!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size>=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(0,0,0)
            }
        }else{
            Color.rgb(0, 0, 0)
        }

    // Returns the raw split strings with no parsing and no length check, so callers get whatever
    // count the JSON held: "10;20" yields ["10","20"], and "10;20;30;" yields four items with the
    // last one empty. Only null or empty input gives the default triple, which holds c1's fallback
    // numbers as strings.
    val pdfC1: List<String>
        get() = if (!_pdfC1.isNullOrEmpty()) {
            // No !! is needed here because isNullOrEmpty carries a contract that lets the compiler
            // treat _pdfC1 as non-null inside this branch.
            _pdfC1.split(";".toRegex())
        }else{
            listOf("46", "57", "64")
        }

    // List form like pdfC1, defaulting to the same numbers as c2's fallback.
    val pdfC2: List<String>
        get() = if (!_pdfC2.isNullOrEmpty()) {
            _pdfC2.split(";".toRegex())
        }else{
            listOf("119", "204", "230")
        }

    // List form like pdfC1; its default matches c5's fallback.
    val pdfC3: List<String>
        get() = if (!_pdfC3.isNullOrEmpty()) {
            _pdfC3.split(";".toRegex())
        }else{
            listOf("92", "114", "128")
        }

    // List form like pdfC1; its default matches c9's fallback.
    val pdfC4: List<String>
        get() = if (!_pdfC4.isNullOrEmpty()) {
            _pdfC4.split(";".toRegex())
        }else{
            listOf("233", "233", "233")
        }

    // List form like pdfC1; its default is white, as for c4 and c12.
    val pdfC5: List<String>
        get() = if (!_pdfC5.isNullOrEmpty()) {
            _pdfC5.split(";".toRegex())
        }else{
            listOf("255","255","255")
        }

    // Unlike the other Int getters, this one has two different fallbacks. A string with fewer than
    // three parts, such as "5;5", gives gray 210, 210, 210, while a null or empty string gives
    // 118, 200, 6.
    val pdfC6  : Int
        get() = if (!_pdfC6.isNullOrEmpty()){
            var split = _pdfC6!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size >=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(210,210,210)
            }
        }else{
            Log.d("configurationColor",""+_pdfC6+" Size :"+"0")
            Color.rgb(118, 200, 6)
        }

    // Same two-way fallback as pdfC6: short input gives 210, 210, 210, and null or empty input
    // gives 221, 66, 6.
    val pdfC7  : Int
        get() = if (!_pdfC7.isNullOrEmpty()){
            var split = _pdfC7!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size >=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(210,210,210)
            }
        }else{
            Log.d("configurationColor",""+_pdfC7+" Size :"+"0")
            Color.rgb(221,66,6)
        }


    // Short input gives 210, 210, 210 and null or empty input gives 213, 213, 213, so the two
    // cases differ only slightly.
    val pdfC8  : Int
        get() = if (!_pdfC8.isNullOrEmpty()){
            var split = _pdfC8!!.split(";".toRegex())
            Log.d("configurationColor",""+split+" Size :"+split.size)
            if (split.size >=3){
                Color.rgb(
                    Integer.parseInt(split[0]), //first number will be red
                    Integer.parseInt(split[1]), //second number will be green
                    Integer.parseInt(split[2]))
            }
            else {
                Color.rgb(210,210,210)
            }
        }else{
            Log.d("configurationColor",""+_pdfC8+" Size :"+"0")
            Color.rgb(213,213,213)
        }

    // List form like pdfC1; its default equals c7's fallback as strings.
    val pdfC9: List<String>
        get() = if (!_pdfC9.isNullOrEmpty()) {
            _pdfC9.split(";".toRegex())
        }
        else{
            listOf("204","204","204")
        }

    // List form like pdfC1; null or empty input gives black as strings, matching c6's fallback.
    val pdfC10: List<String>
        get() = if (!_pdfC10.isNullOrEmpty()) {
            _pdfC10.split(";".toRegex())
        }
        else{
            listOf("0","0","0")
        }


}
