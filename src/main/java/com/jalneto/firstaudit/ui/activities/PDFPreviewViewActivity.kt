package com.jalneto.firstaudit.ui.activities

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LabeledIntent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.print.PdfCreator
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.savePdfImage
import com.jalneto.firstaudit.extensions.saveQuestionsPdfImage
import com.jalneto.firstaudit.extensions.size
import com.jalneto.firstaudit.extensions.sizeInMb
import com.jalneto.firstaudit.extensions.tempDirectoryPath
import com.jalneto.firstaudit.extensions.tempFile
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.helper.MailReceiver
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.convertSecondToHHMMString
import com.vicpin.krealmextensions.queryFirst
import java.io.File
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_pdfpreview_view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread

/**
 * Implements DelegateAlertDialog so that the answer to the "attachment too big" dialog comes back
 * through confirmOnClick with the request code kept in buttonSendEmailOnClick.
 */
class PDFPreviewViewActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Created in onCreate before anything else can show a dialog; later calls dereference it with
     * !!, so it must not be reset to null.
     */
    private var alertDialogHelper: AlertDialogHelper? = null
    /**
     * The generated PDF and the optional extra file are kept in fields so that confirmOnClick can
     * still send them after the size warning, when the PdfCreator callback has already returned.
     */
    private var pdfFile: File? = null
    private var attachmentFile: File? = null
    private var noSelectedBase64: File? = null
    private var notSelectedBase64: File? = null
    private var yesSelectedBase64: File? = null
    private var clearedBase64: File? = null
    private var noColoredBase64: File? = null
    private var noClearBase64: File? = null
    private var notColoredBase64: File? = null
    private var notClearBase64: File? = null
    private var yesColoredBase64: File? = null
    private var yesClearBase64: File? = null
    private var logoBase64: File? = null
    /**
     * Looked up by the assignment's holdByUser; its first and last name fill #Kontakt1# when the
     * first signature file exists, so it must be non-null by then.
     */
    private var faUser: FAUser? = null

    var faAssignment: FAAssignment? = null

    /**
     * prepareHTML reads and rewrites this string in place, so it has to hold the raw template
     * before that call. With an empty template every placeholder search fails and the report stays
     * empty.
     */
    var htmlTemplate: String = ""
    /**
     * Running number printed under each image by createImage. It starts at 1 and is never reset,
     * so numbering continues across all questions of one activity instance.
     */
    private var imageCount = 1
    /**
     * Tallest decoded image height in pixels seen so far. createImage and
     * getHighestForImagesInAnswer only ever raise it, so every image row uses the height of the
     * tallest image met up to that answer; the attachment pass in prepareHTML resets it to 0 per
     * answer.
     */
    private var highestImage = 0

    /**
     * Request code handed to the confirm dialog; confirmOnClick compares against it to tell this
     * dialog apart from others.
     */
    private var buttonSendEmailOnClick = 112
    /**
     * Read once when the activity object is constructed, falling back to an empty string when no
     * token is stored.
     */
    var accessToken: String = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
    /**
     * When this module flag is true, every non-header question for which hasAnswer returns false
     * is left out of the report.
     */
    private val hideNotCheckedAnswer = configurationModules.enabledModules.hideNotCheckedAnswer

    /**
     * Order matters: the layout must be set before configureView touches its views, and
     * faAssignment and faUser must be loaded before the background task starts, because the
     * template and file-name methods dereference faAssignment with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfpreview_view)

        alertDialogHelper = AlertDialogHelper(this)

        configureView()

        // The assignment id comes from the "AssignmentID" intent extra. If no record matches,
        // queryFirst yields null and the !! on the next line throws.
        faAssignment = FAAssignment().queryFirst { equalTo("id", intent.getStringExtra("AssignmentID")) }
        faUser = FAUser().queryFirst { equalTo("username", faAssignment!!.holdByUser) }

        // doAsync runs PreparePdfPreviewTask on a background thread, keeping the main thread free
        // while it works with this activity.
        doAsync(task = PreparePdfPreviewTask(this))


        /********** on back button clicked **********/
        buttonBackPreview.setOnClickListener {
            // Closing the activity also triggers onDestroy, which deletes the temporary image
            // folders.
            finish()
        }

        /********** on send or create button clicked **********/

        buttonSendCreatePDF.setOnLongClickListener(ForgetEmailAppLongClickListener)

        // The long press and the normal click get separate listeners; the click listener receives
        // this activity so it can reach its public methods.
        buttonSendCreatePDF.setOnClickListener(SendCreatePdfClickListener(this))
    }

    /**
     * termsPath names an optional extra file to attach. The default "" means none; a null path
     * becomes File(""), which fails the exists() test below, so it is dropped as well.
     */
    fun createPDF(termsPath: String? = "") {

        // Placeholders such as {%dayofservice%} or slug keys are resolved by convertVariableString
        // before the name is sanitised.
        var pdfName = convertVariableString(configurationModules.pdfName)

        // An empty configured name falls back to the first slug's name with spaces turned into
        // underscores, or "Erstellt" when there is no slug, followed by "_AM_" and the service
        // date. Example: slug "Main Street 5" gives "Main_Street_5_AM_" plus the date in
        // yyyyMMdd_HHmmss form.
        if (pdfName.isEmpty()) {
            val date: Date = faAssignment?.dayOfService ?: Date()
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val dateString = formatter.format(date)

            pdfName =
                "${faAssignment?.faSlugs?.firstOrNull()?.name?.replace(' ', '_') ?: "Erstellt"}_AM_$dateString"
        }
        // Every character other than ASCII letters, digits, the German umlauts and ß becomes an
        // underscore. Example: "A/B C.x" becomes "A_B_C_x"; ".pdf" is appended only afterwards so
        // its dot survives.
        val filter = "[^a-zA-Z0-9äöüÄÖÜß]"
        val regex = filter.toRegex()
        pdfName = pdfName.replace(regex, "_") + ".pdf"

        // The WebView must already show the finished report, since webViewPdfReview itself is
        // handed over; the callback decides whether to send or warn.
        PdfCreator.createWebPdfJob(
            this,
            webViewPdfReview,
            pdfName,
            object : PdfCreator.Callback {
                override fun success(path: String) {
                    // tempFile turns the returned path into the File that is kept for sending and
                    // for a later confirmOnClick.
                    pdfFile = tempFile(path)
                    // Set on every success so that a resend after the warning uses the same extra
                    // file as this run.
                    attachmentFile = if(termsPath != "") File(termsPath ?: "") else null
                    pdfFile?.let{
                        if (it.exists()){
                            // The PDF size and the size of an existing extra file are summed in
                            // megabytes. Example: a 15.5 MB PDF plus a 6 MB file gives 21.5, which
                            // is not below 20, so the warning dialog appears instead of sending.
                            var attachmentSize: Double = it.sizeInMb
                            attachmentFile?.let{
                                if (it.exists()){
                                    attachmentSize += it.sizeInMb
                                }
                            }
                            Log.d("sendPdf", "attachment Size: ${it.size}")
                            Log.d("sendPdf", "attachment Size: $attachmentSize")
                            if (attachmentSize < 20) {
                                sendPDF(it, attachmentFile)
                            } else {
                                // A confirm dialog rather than a plain message: if the user
                                // confirms, confirmOnClick sends the oversized files anyway.
                                alertDialogHelper!!.alertMessageConfirm(
                                    this@PDFPreviewViewActivity,
                                    resources.getString(R.string.alertAttachmentTooBig),
                                    resources.getString(R.string.pdfPreviewActivity_alertTitle_notice),
                                    buttonSendEmailOnClick
                                )
                            }
                        }
                    }
                }

                // When PdfCreator reports failure, only a notice is shown; nothing is sent and
                // pdfFile keeps its previous value.
                override fun failure() {
                    alertDialogHelper!!.alertMessage(
                        this@PDFPreviewViewActivity,
                        resources.getString(R.string.attachmentError),
                        resources.getString(R.string.pdfPreviewActivity_alertTitle_notice)
                    )

                }
            })
    }

    /**
     * Locks the screen to portrait and colours the status bar, background, back button, preview
     * text and send button from the configured colour set.
     */
    private fun configureView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        changStatusBarColor(configurationModules.colors.c1)

        PDFPreviewLayout.setBackgroundColor(configurationModules.colors.c1)
        buttonBackPreview.setBackgroundColor(configurationModules.colors.c2)
        editTxtPreview.textColor = configurationModules.colors.c4//Review Text
        buttonSendCreatePDF.setBackgroundColor(configurationModules.colors.c2)//Send button
    }


    /**
     * Fills htmlTemplate in a fixed order: encoding conversion, logo, colours, assignment fields,
     * item height, slug table, question blocks, signatures and finally the media appendix. The
     * question block templates are cut out of the template before the content section is replaced,
     * so that order must be kept. Needs faAssignment, its checklist, its name and non-null
     * question texts and commentaries.
     */
    fun prepareHTML() {
        // Reinterprets the template's characters as UTF-8 bytes. Example: the two characters "Ã¤"
        // become "ä".
        htmlTemplate = convertUTF8ToString(htmlTemplate)

        val formatterTime = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val formatterDay = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val pdfItemSize = configurationModules.pdfItemSize

        // Without a configured logo the "<!-- Logo -->" marker stays in the HTML, where it is an
        // invisible comment.
        if (configurationModules.logo != null) {
            logoBase64 =
                savePdfImage(
                    ImageHelper.setBackgroundForBitmap(
                        configurationModules.logo!!,
                        configurationModules.colors.c1
                    ), "logoImage"
                )

            val logoImageHTML =
                "<img src=file://" + logoBase64!!.path + " style=\"float:right\" alt=\"Firstaudit Logo\" height=\"150\" width=\"200\">"
            htmlTemplate = htmlTemplate.replace(
                "<!-- Logo -->",
                logoImageHTML,
                true
            )
        }
        // Each pdfC colour is read as an array whose elements 0, 1 and 2 are placed into rgb();
        // every one of them needs at least three elements or the indexing throws.
        val c1 = configurationModules.colors.pdfC1
        val c2 = configurationModules.colors.pdfC2
        val c3 = configurationModules.colors.pdfC3
        val c4 = configurationModules.colors.pdfC4
        val c5 = configurationModules.colors.pdfC5
        // Inline background rule reused by every commentary row of the question blocks.
        val borderColunmInlineStyle =
            "background-color: rgb(${c4[0]},${c4[1]},${c4[2]});"
        val c9 = configurationModules.colors.pdfC9
        val c10 = configurationModules.colors.pdfC10

        // The four CSS comment markers are replaced case-insensitively with rgb() values. The last
        // replace puts a #sub_header_table rule in front of every "</style>", and that rule is
        // what the sub-header blocks built below refer to.
        htmlTemplate = htmlTemplate.replace(
            "/*logobackgroundcolor*/",
            "rgb(${c1[0]},${c1[1]},${c1[2]});",
            true
        ).replace(
            "/*activebackgroundcolor*/",
            "rgb(${c2[0]},${c2[1]},${c2[2]});",
            true
        ).replace(
            "/*headerbackgroundcolor*/",
            "rgb(${c3[0]},${c3[1]},${c3[2]});",
            true
        ).replace(
            "/*lighttextcolor*/",
            "rgb(${c5[0]},${c5[1]},${c5[2]});",
            true
        ).replace(
            "</style>",
            "#sub_header_table {\n" +
                    "            color: rgb(${c10[0]},${c10[1]},${c10[2]});\n" +
                    "            font-weight: bold;\n" +
                    "            background-color: rgb(${c9[0]},${c9[1]},${c9[2]});\n" +
                    "            padding-left: 20px;\n" +
                    "            padding-right: 20px;\n" +
                    "            width: 100%;\n" +
                    "            border-spacing: 0px;\n" +
                    "        }</style>"
        )

        // Assignment and checklist names are HTML-escaped; the two date placeholders fall back to
        // the current time when no service date is set.
        htmlTemplate = htmlTemplate.replace("#Auftrag#", htmlText(faAssignment!!.name!!), true)
        htmlTemplate = htmlTemplate.replace("#Checkliste#", htmlText(faAssignment!!.faChecklist!!.name!!), true)
        htmlTemplate = htmlTemplate.replace("#TagDerLeistung#", formatterTime.format(faAssignment!!.dayOfService ?: Calendar.getInstance().time), false)
        htmlTemplate = htmlTemplate.replace("#DatumDerLeistung#", formatterDay.format(faAssignment!!.dayOfService ?: Calendar.getInstance().time), false)


        // stringBetween returns only what lies between the markers, so the markers themselves stay
        // in place. The empty check matters: replacing an empty string would insert the rule
        // between every character of the template.
        val itemHeightTag = stringBetween(htmlTemplate,"/*start itemHeight*/", "/*end itemHeight*/")
        if (itemHeightTag != ""){
            htmlTemplate = htmlTemplate.replace(itemHeightTag, ".item_height{ height: ${configurationModules.pdfItemSize};}")
        }

        /*****************Fill Slug**********/
        val completeAddresses = stringBetween(
            stringBetween(htmlTemplate, "<!-- Start Adresse -->", "<!-- End Adresse -->"),
            "<table id=\"address_table\">",
            "</table>"
        )
        Log.d("Slug", completeAddresses)
        Log.d("activityAge", configurationModules.enabledModules.editChecklistDuration.toString())
        var titleTableText = ""
        // A configured pdfSlugs text replaces the whole key/value table with a single cell of
        // resolved text, plus an optional processing-time row when editChecklistDuration is
        // enabled.
        if (configurationModules.pdfSlugs != ""){
            titleTableText = "<tr><td>" + convertVariableString(configurationModules.pdfSlugs) + "</td><tr>"

            if (configurationModules.enabledModules.editChecklistDuration){
                val processingTime = resources.getString(R.string.processingTimeLable)
                titleTableText+= "<tr><td>$processingTime:${convertSecondToHHMMString(faAssignment!!.duration)} </td><tr>"
            }

        } else {
            // Slugs are output in showOrder order; any slug with an empty name or a showOrder of 0
            // is skipped. Each kept slug adds one copy of the row template with its escaped key
            // and value.
            for (slug in faAssignment!!.faSlugs.sortedBy { it.showOrder }) {

                if (slug.name != "" && slug.showOrder != 0 ) {
                    titleTableText +=
                        completeAddresses.replace("#Key#", htmlText(slug.slug)).replace("#Value#", htmlText(slug.name))
                }
            }
            if (configurationModules.enabledModules.editChecklistDuration){
                val processingTime = resources.getString(R.string.processingTimeLable)
                // The processing time reuses the same row template, with the label string as key
                // and the assignment's duration in seconds converted by convertSecondToHHMMString
                // as value.
                val processingTimeTemplate = completeAddresses.replace("#Key#", processingTime)
                titleTableText +=  processingTimeTemplate.replace("#Value#", convertSecondToHHMMString(faAssignment!!.duration))
            }
        }

        Log.d("completeAddresses", titleTableText)

        // Replaces the single template row with all generated rows; with no kept slug and no
        // duration row, the table is left without rows.
        htmlTemplate = htmlTemplate.replace(completeAddresses, titleTableText)
        /*****************End Fill Slug**********/


        /***************** Content ****************/
        /*****************Fill Content**********/
        val questions = stringBetween(htmlTemplate, "<!-- Start Content -->", "<!-- End Content -->")
        val header =
            stringBetween(htmlTemplate, "<!-- Start Header -->", "<!-- End Header -->")
        val textbox =
            stringBetween(htmlTemplate, "<!-- Start Textbox -->", "<!-- End Textbox -->")
        val yesNo =
            stringBetween(
                htmlTemplate,
                "<!-- Start YesNo -->",
                "<!-- End YesNo -->"
            )
        val yesNoNot = stringBetween(
            htmlTemplate,
            "<!-- Start YesNoNot -->",
            "<!-- End YesNoNot -->"
        )
        val choice =
            stringBetween(
                htmlTemplate,
                "<!-- Start Choice -->",
                "<!-- End Choice -->"
            )
        // The sub-header block is the header block with its header_table id renamed, so it picks
        // up the #sub_header_table rule added above.
        val subHeader =
            stringBetween(htmlTemplate, "<!-- Start Header -->", "<!-- End Header -->").replace("header_table", "sub_header_table", true)

        /*****************Fill Image Ja/Nein/NA/Clear**********/
        yesClearBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_yes_ok),
                    configurationModules.colors.pdfC8
                ), "yesClearImage"
            )
        yesColoredBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_yes_ok),
                    configurationModules.colors.pdfC6
                ), "yesColoredImage"
            )
        noClearBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_no_ok),
                    configurationModules.colors.pdfC8
                ), "noClearImage"
            )
        noColoredBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_no_ok),
                    configurationModules.colors.pdfC7
                ), "noColoredImage"
            )
        notClearBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.ic_not_relevant),
                    configurationModules.colors.pdfC8
                ), "notClearImage"
            )
        notColoredBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.ic_not_relevant),
                    configurationModules.colors.pdfC7
                ), "notColoredImage"
            )

        notSelectedBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        R.drawable.ic_not_relevant_selected
                    ),
                    configurationModules.colors.pdfC7
                ), "notSelectedImage"
            )
        yesSelectedBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_check_ok),
                    configurationModules.colors.pdfC6
                ), "yesSelectedImage"
            )
        noSelectedBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_x_ok),
                    configurationModules.colors.pdfC7
                ), "noSelectedImage"
            )

        clearedBase64 =
            savePdfImage(
                ImageHelper.setBackgroundForBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.bt_clear),
                    configurationModules.colors.pdfC8
                ), "clearedImage"
            )

        /*****************End Fill Image Ja/Nein/NA/Clear**********/
        val faQuestions = faAssignment!!.faChecklist!!.faQuestions
        var completeContent = ""
        var questionIndex = 0

        for (question in faQuestions) {

            // Questions hidden by a dependency, or without any answer, produce nothing. The
            // counter questionIndex still advances, so it stays equal to the list index.
            if (question.isVisibleForDependency && question.faAnswers.size > 0) {
                // Only the first answer is used for the question text, value and images; for
                // choice questions the options are the answers after it.
                val answer = question.faAnswers[0]
                var replacedQuestion = ""
                // Header and sub-header blocks ignore isVisible, the hide option and
                // removeDivider; they only need a name on the first answer.
                if (question.type.equals("header", true) )
                    replacedQuestion = header.replace("#Name#", htmlText(question.faAnswers[0].name!!))
                if (question.type.equals("sub_header", true)) {
                    replacedQuestion = subHeader.replace("#Name#", htmlText(question.faAnswers[0].name!!))
                }
                // All text-like types share the textbox template. They appear when visible and, if
                // hiding is enabled, only when hasAnswer is true.
                if ((question.type.equals("textbox", true) ||
                            question.type.equals("number", true) ||
                            question.type.equals("qrcode", true)||
                            question.type.equals("geocoordinates", true)||
                            question.type.equals("dropdown", true)||
                            question.type.equals("basicdropdown", true)||
                            question.type.equals("datetime", true))&& question.isVisible &&
                    (!hideNotCheckedAnswer ||
                    (hideNotCheckedAnswer && hasAnswer(question))))
                {
                    // The answer text is escaped and required to be non-null; an empty commentary
                    // drops the comment row entirely instead of leaving an empty one.
                    val replaceTextbox = textbox.replace("#Name#", htmlText(question.faAnswers[0].name!!), false)
                        .replace("#Antwort#", htmlText(question.faAnswers[0].answer!!), false)
                        .replace(
                            "#Kommentar#",
                            if (question.commentary!!.length > 0) "<tr style=\"height: $pdfItemSize; $borderColunmInlineStyle \"><td style=\"padding-left:20px; padding-right:20px\">${htmlText(question.commentary!!)}</td></tr>" else "",
                            false
                        )
                    // Images are processed only when the answer has image records or the question
                    // carries a global signature path. The three calls must run in this order:
                    // resize writes the files, the second measures them, createImage lays them
                    // out.
                    val replaceHtmlCode = if(answer.faImage.size == 0 && question.globalSignature!!.length == 0)
                        replaceTextbox.replace("#Bilder#", "",false)
                    else {
                        imagesResizing(answer)
                        getHighestForImagesInAnswer(answer)
                        replaceTextbox.replace("#Bilder#", createImage(answer, question), false)

                    }
                    // Passing questionIndex lets removeDivider look at the following question in
                    // the full list.
                    replacedQuestion = removeDivider(faQuestions, questionIndex, replaceHtmlCode)


                }

                //Replace the yes no question
                if (question.type.equals("yes_no", true) && question.isVisible &&
                    (!hideNotCheckedAnswer ||
                    (hideNotCheckedAnswer && hasAnswer(question)))
                ) {

                    // Yes/no answers are stored as "" (unanswered), "0" (no) and "1" (yes); each
                    // value picks a clear or coloured icon for #Ja# and #Nein#. Any other value
                    // leaves both placeholders as they are.
                    val replaceTextbox = yesNo.replace("#Name#", htmlText(question.faAnswers[0].name!!), false)

                    var replaceYesNo = replaceTextbox
                    /********** Default **********/
                    if (question.faAnswers[0].answer == "") {
                        replaceYesNo = replaceYesNo.replace(
                            "#Ja#",
                            "<img src=file://" + yesClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNo = replaceYesNo.replace(
                            "#Nein#",
                            "<img src=file://" + noClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )

                    }
                    /********** No **********/
                    if (question.faAnswers[0].answer == "0") {
                        replaceYesNo = replaceYesNo.replace(
                            "#Ja#",
                            "<img src=file://" + yesClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNo = replaceYesNo.replace(
                            "#Nein#",
                            "<img src=file://" + noColoredBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                    }

                    /********** Yes **********/
                    if (question.faAnswers[0].answer == "1") {
                        replaceYesNo = replaceYesNo.replace(
                            "#Ja#",
                            "<img src=file://" + yesColoredBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNo = replaceYesNo.replace(
                            "#Nein#",
                            "<img src=file://" + noClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                    }
                    // The commentary row uses the same inline height and background style as the
                    // textbox block; commentary must not be null.
                    val replaceComment = if (question.commentary!!.length > 0)
                        replaceYesNo.replace(
                            "#Kommentar#",
                            "<tr style=\"height: $pdfItemSize; $borderColunmInlineStyle \"><td style=\"padding-left:20px; padding-right:20px\">${htmlText(question.commentary!!)}</td></tr>",
                            false
                        )
                    else replaceYesNo.replace("#Kommentar#", "", false)

                    // Same image condition and call order as for text questions, so a yes/no
                    // answer with photos gets an image row below it.
                    val replaceHtmlCode = if(answer.faImage.size == 0 && question.globalSignature!!.length == 0)
                        replaceComment.replace("#Bilder#", "",false)
                    else {
                        imagesResizing(answer)
                        getHighestForImagesInAnswer(answer)
                        replaceComment.replace("#Bilder#", createImage(answer, question), false)

                    }
                    replacedQuestion = removeDivider(faQuestions, questionIndex ,replaceHtmlCode)
                }

                /**********Replace yes no not ******/
                if (question.type.equals("yes_no_not", true) && question.isVisible &&
                    (!hideNotCheckedAnswer ||
                    (hideNotCheckedAnswer && hasAnswer(question)))
                ) {

                    // Same handling as yes/no with a third state: "2" colours the not-relevant
                    // icon for #Not# while both others stay clear.
                    val replaceYesNo = yesNoNot.replace("#Name#", htmlText(question.faAnswers[0].name!!), false)

                    var replaceYesNoNot = replaceYesNo
                    /********** Default **********/
                    if (question.faAnswers[0].answer == "") {
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Ja#",
                            "<img src=file://" + yesClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Nein#",
                            "<img src=file://" + noClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Not#",
                            "<img src=file://" + notClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )

                    }
                    /********** No **********/
                    if (question.faAnswers[0].answer == "0") {
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Ja#",
                            "<img src=file://" + yesClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Nein#",
                            "<img src=file://" + noColoredBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Not#",
                            "<img src=file://" + notClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                    }

                    /********** Yes **********/
                    if (question.faAnswers[0].answer == "1") {
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Ja#",
                            "<img src=file://" + yesColoredBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Nein#",
                            "<img src=file://" + noClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Not#",
                            "<img src=file://" + notClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                    }
                    /********** Not **********/
                    if (question.faAnswers[0].answer == "2") {
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Ja#",
                            "<img src=file://" + yesClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Nein#",
                            "<img src=file://" + noClearBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                        replaceYesNoNot = replaceYesNoNot.replace(
                            "#Not#",
                            "<img src=file://" + notColoredBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                            false
                        )
                    }
                    val replaceComment = if (question.commentary!!.length > 0)
                        replaceYesNoNot.replace(
                            "#Kommentar#",
                            "<tr style=\"height: $pdfItemSize; $borderColunmInlineStyle \"><td style=\"padding-left:20px; padding-right:20px\">${htmlText(question.commentary!!)}</td></tr>",
                            false
                        )
                    else replaceYesNoNot.replace("#Kommentar#", "", false)

                    val replaceHtmlCode = if(answer.faImage.size == 0 && question.globalSignature!!.length == 0)
                        replaceComment.replace("#Bilder#", "",false)
                    else {
                        imagesResizing(answer)
                        getHighestForImagesInAnswer(answer)
                        replaceComment.replace("#Bilder#", createImage(answer, question), false)
                    }
                    replacedQuestion = removeDivider(faQuestions, questionIndex,replaceHtmlCode)

                }

                /********** Replace Choice **********/
                if ((question.type == "singlechoice" || question.type == "multiplechoice") && question.isVisible &&
                    (!hideNotCheckedAnswer ||
                    (hideNotCheckedAnswer && hasAnswer(question))))
                {

                    // answerPattern is the row template for one option, cut from the already named
                    // block; it is replaced by all generated option rows at the end.
                    val replaceChoice =
                        choice.replace("#Name#", htmlText(question.faAnswers[0].name!!), false)
                    val answerPattern =
                        stringBetween(
                            replaceChoice,
                            "<!-- Start Answer -->",
                            "<!-- End Answer -->"
                        )

                    // The first answer holds the question itself, the options follow it
                    var replaceAllAnswerCount = ""
                    var answerIndex = 0
                    for (choiceAnswer in question.faAnswers) {
                        if (answerIndex != 0) {

                            var replacedTextBox =
                                answerPattern.replace("#NameAntwort#", htmlText(choiceAnswer.name!!), false)
                            // An option with "" or "0" gets the cleared icon and "1" gets the
                            // selected tick; any other value leaves #AntwortAntwort# in the row.
                            if (choiceAnswer.answer == "" || choiceAnswer.answer == "0") {
                                replacedTextBox = replacedTextBox.replace(
                                    "#AntwortAntwort#",
                                    "<img src=file://" + clearedBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                                    false
                                )
                            }
                            if (choiceAnswer.answer == "1") {
                                replacedTextBox = replacedTextBox.replace(
                                    "#AntwortAntwort#",
                                    "<img src=file://" + yesSelectedBase64!!.path + " alt=\"Firstaudit Logo\" height=\"$pdfItemSize\" width=\"$pdfItemSize\">",
                                    false
                                )
                            }
                            // Removes every "xXx" marker from the option row before it is added.
                            replacedTextBox = replacedTextBox.replace("xXx", "", false)
                            replaceAllAnswerCount += replacedTextBox
                        }
                        answerIndex++
                    }
                    // The comment and image steps work on replaceChoice, which still contains
                    // answerPattern, so the option rows are swapped in only in the last step.
                    val replaceComment = if (question.commentary!!.length > 0)
                        replaceChoice.replace(
                            "#Kommentar#",
                            "<tr style=\"height: $pdfItemSize; $borderColunmInlineStyle\"><td style=\"padding-left:20px; padding-right:20px\">${htmlText(question.commentary!!)}</td></tr>",
                            false
                        )
                    else replaceChoice.replace("#Kommentar#", "", false)

                    val replaceHtmlCode = if(answer.faImage.size == 0 && question.globalSignature!!.length == 0)
                        replaceComment.replace("#Bilder#", "",false)
                    else {
                        imagesResizing(answer)
                        getHighestForImagesInAnswer(answer)
                        replaceComment.replace("#Bilder#", createImage(answer, question), false)
                    }

                    // Example: three options answered "1", "0", "" produce three rows with tick,
                    // cleared and cleared icons, joined in list order in place of the single
                    // template row.
                    replacedQuestion = removeDivider(faQuestions, questionIndex,replaceHtmlCode.replace(
                        answerPattern,
                        replaceAllAnswerCount,
                        false
                    ))
                }
                completeContent += replacedQuestion
            }
            questionIndex++
        }
        /*************** End fill Content *************/
        htmlTemplate = htmlTemplate.replace(questions, completeContent, false)
        //Replace signature image and text
        val signature1 = faAssignment!!.signature1

        // A missing path becomes File(""), which does not exist, so both signature placeholders
        // are cleared instead of showing a broken image or a name without signature.
        val firstSignaturePath = signature1 ?: ""
        val firstSignatureFile = File(firstSignaturePath)
        if (firstSignatureFile.exists()) {
            htmlTemplate = htmlTemplate.replace(
                "#Unterschrift1#",
                "<img style=\"width:100%\" src=file://" + firstSignatureFile.path + " alt=\"Unterschrift1\" >",
                false
            )
            htmlTemplate = htmlTemplate.replace("#Kontakt1#", htmlText(faUser!!.firstname + " " + faUser!!.lastname), false)
        } else {
            htmlTemplate = htmlTemplate.replace("#Unterschrift1#", "", false)
            htmlTemplate = htmlTemplate.replace("#Kontakt1#", "", false)
        }

        // The second signature is labelled with the assignment's contact name, which must be
        // non-null when the file exists.
        val signature2 = faAssignment!!.signature2

        val secondSignaturePath = signature2 ?: ""
        val secondSignatureFile = File(secondSignaturePath)
        if (secondSignatureFile.exists()) {
            htmlTemplate = htmlTemplate.replace(
                "#Unterschrift2#",
                "<img style=\"width:100%\"  src=file://" + secondSignatureFile.path + " alt=\"Unterschrift1\">",
                false
            )
            htmlTemplate = htmlTemplate.replace("#Kontakt2#", htmlText(faAssignment?.contact_name!!), false)
        } else {
            htmlTemplate = htmlTemplate.replace("#Unterschrift2#", "", false)
            htmlTemplate = htmlTemplate.replace("#Kontakt2#", "", false)
        }

        /************* Mark images to attach ***********/

        var imageHtmlCode = "<tr><td>"
        var imageCounter = 1
        for (question in faQuestions) {
            if(question.faAnswers.size > 0 && question.isVisibleForDependency){
                val answer = question.faAnswers[0]
                if(answer.faImage.size != 0) {
                    imagesResizing(answer, "pdfAttachment")
                    // Reset per answer so each answer's rows use the tallest of its own attachment
                    // images. Example: a tallest image of 900 px gives rows 310 px high.
                    highestImage = 0
                    getHighestForImagesInAnswer(answer, "pdfAttachment")
                    val pdfDirectory =
                        File(tempDirectoryPath(), answer.answerId + "_" + "pdfAttachment")

                    if (pdfDirectory.exists()) {
                        // walk the directory tree
                        pdfDirectory.walk().forEach {
                            // ignore directories
                            if (!it.isDirectory) {
                                Log.d("pdfPreview",  it.absolutePath)
                                // decodeFile decodes the whole bitmap only to read its width and
                                // height for the img style.
                                val imageSizePx = BitmapFactory.decodeFile(it.absolutePath)
                                val heightImage = imageSizePx.height
                                val widthImage = imageSizePx.width
                                Log.d(
                                    "pdfPreview",
                                    "image count:$imageCounter, heightImage:$highestImage, width: $widthImage, height: $heightImage"
                                )
                                imageHtmlCode +=
                                    "<table style=\"margin-top:5px;float:left\"><tr style=\"height:${highestImage/3 + 10}px;\">" +
                                            "                                                   <td vertical-align=\"center\" align=\"center\">" +
                                            "                                                       <img src=file://${it.absolutePath} alt=\"Question Image\" style=\"width:${widthImage / 3}px; height:${heightImage / 3}px;\">" +
                                            "                                                   </td>" +
                                            "                                              </tr> " +
                                            "                                               <tr>" +
                                            "                                                  <td align=\"center\">" +
                                            resources.getString(R.string.pdfPreview_label_image) + ": $imageCounter" +
                                            "</td>" +
                                            "                                               </tr>    </table>"
                                imageCounter += 1

                            }
                        }
                    }
                }
            }
        }

        imageHtmlCode+="<td><tr>"

        // The counter only moves past 1 when at least one file was found, so with no images the
        // placeholder disappears; otherwise the media section starts on a new page.
        htmlTemplate = if(imageCounter == 1)
            htmlTemplate.replace("#BilderAnhang#", "", false)
        else htmlTemplate.replace("#BilderAnhang#",
            "<div style=\"page-break-before:always; text-align:center\">Media</div><div style=\"margin:20px\">$imageHtmlCode</div>", false
        )

    }

    /**
     * Strips divider blocks from a question block when the next question in the full list is a
     * header, so no divider appears right before a header. Example: with 5 questions, index 3
     * checks question 4; index 4 is the last and keeps its divider.
     */
    private fun removeDivider(
        faQuestions: List<FAQuestion>,
        index: Int,
        htmlBlock: String
    ): String {
        // DOTALL lets the lazy group span line breaks, so each divider block is removed whole even
        // when it covers several lines.
        val pattern = Pattern.compile(
            "<!-- start divider -->(.*?)<!-- End divider -->",
            Pattern.DOTALL
        )
        var replacedHtml = htmlBlock

        // count() - 2 >= index guarantees that index + 1 is a valid position. The next question is
        // checked even if it is hidden.
        if(faQuestions.count()-2 >= index &&
            faQuestions[index + 1].type.equals("header", true)){

            val matcher = pattern.matcher(htmlBlock)
            while (matcher.find()) {
                replacedHtml =  htmlBlock.replace(pattern.toRegex(), "")

            }

            Log.d("htmlBlock",  htmlBlock)
        }

        return replacedHtml
    }

    /**
     * Returns the text between the first occurrence of a and the last occurrence of b, excluding
     * both. Example: "x[A]1[B]2[B]" with "[A]" and "[B]" gives "1[B]2". Returns "" when either
     * marker is missing or they leave no text between them.
     */
    private fun stringBetween(value: String, a: String, b: String): String {
        // Return a substring between the two strings.
        val posA = value.indexOf(a)
        if (posA == -1) {
            return ""
        }
        val posB = value.lastIndexOf(b)
        if (posB == -1) {
            return ""
        }
        val adjustedPosA = posA + a.length
        if (adjustedPosA >= posB) {
            return ""
        }
        return value.substring(adjustedPosA, posB)
    }

    /**
     * Resolves {%...%} placeholders: the service date, the defect marker, every slug key with its
     * name, then dayofserviceformatted|pattern entries; any other placeholder is removed. Needs
     * faAssignment with a non-null mangel flag and non-null slug names.
     */
    private fun convertVariableString(str: String): String{
        var string = str
        string = convertUTF8ToString(string)
        // The date falls back to the current time when the assignment has no service date.
        string = string.replace("{%dayofservice%}", SimpleDateFormat("dd.MM.yyy", Locale.getDefault()).format((faAssignment!!.dayOfService ?: Calendar.getInstance().time)), false)

        // A true mangel flag writes "-M-" for {%defects%}; false removes the placeholder.
        string = if (faAssignment!!.mangel!!){
            string.replace("{%defects%}", "-M-", false)

        } else string.replace("{%defects%}", "", false)

        for(slug in faAssignment!!.faSlugs){
            string = string.replace("{%" + slug.slug + "%}", slug.name!!, false)
        }

        // Each pass takes the first "{%", the first "%}" after it, and removes or resolves that
        // one placeholder, until no pair is left.
        while (true) {
            if(!string.contains("{%") || !string.contains("%}")){
                break
            }
            val pattern: String = string.substringAfter("{%").substringBefore("%}")

            // Example: {%dayofserviceformatted|yyyy%} splits into "dayofserviceformatted" and
            // "yyyy", and the date is passed to convertToString with "yyyy". Without a "|" part
            // the placeholder is simply removed.
            if(pattern.contains("dayofserviceformatted", true)){
                val list: List<String> = pattern.split("|")
                if(list.size > 1){
                    string = string.replace("{%" + pattern + "%}", (faAssignment!!.dayOfService ?: Calendar.getInstance().time).convertToString(list[1]), false)

                } else {
                    string = string.replace("{%" + pattern + "%}", "", false)

                }

            }

            string = string.replace("{%" + pattern + "%}", "", false)


        }

        return string
    }

    /**
     * Builds the html for the question's global signature and the answer images.
     * @param answer FA answer core table object.
     * @param question the question whose global signature is shown.
     * @param preferenceType prefix of the image folder and size preferences.
     * @return html code as string.
     */
    private fun createImage(answer: FAAnswer, question: FAQuestion, preferenceType: String = "pdfPreview"): String {
        // Starts the image row; a shown global signature replaces this start with its own table,
        // and the photos are appended after it.
        var imageHtmlCode = "<tr><td>"
        val attachedGlobalSignature = File(question.globalSignature!!)
        // The signature appears only when its file exists and the globalSignatures module is
        // enabled; a path that cannot be decoded makes the !! throw.
        if(attachedGlobalSignature.exists() && configurationModules.enabledModules.globalSignatures){

            val signatureSizePx = BitmapFactory.decodeFile(attachedGlobalSignature.absolutePath)!!
            val heightSignature = signatureSizePx.height
            val widthSignature = signatureSizePx.width

            /************* Get Highest Image ***********/
            if (heightSignature > highestImage){
                // The signature takes part in the shared tallest-image height, so the photo rows
                // after it are at least as tall as it.
                highestImage = heightSignature
            }
            // Pixel sizes are divided by 10 for layout. Example: a highestImage of 1200 gives rows
            // 130 px high, and a 2000 x 1000 image is drawn 200 x 100 px.
            imageHtmlCode =
                "<tr><td><table style=\"margin-top:5px;float:left\"><tr style=\"height:${highestImage/10 +10}px\">" +
                        "<td vertical-align=\"center\" align=\"center\">" +
                        "<img src=file://${attachedGlobalSignature.path} alt=\"Question Signature\" style=\"width:${widthSignature / 10}px; height:${heightSignature / 10}px;\">" +
                        "</tr></td>" +
                        "<tr><td align=\"center\">Signatur</td></tr>" +
                        "</table>"
        }

        // Reads the folder that imagesResizing wrote for the same answer id and preferenceType, so
        // the two must use the same preferenceType.
        val pdfDirectory = File(tempDirectoryPath(), answer.answerId + "_" + preferenceType)
        if (pdfDirectory.exists()) {
            // walk the directory tree
            pdfDirectory.walk().forEach {
                // ignore directories
                if (!it.isDirectory) {
                    val imageSizePx = BitmapFactory.decodeFile(it.absolutePath)
                    val heightImage = imageSizePx.height
                    val widthImage = imageSizePx.width

                    imageHtmlCode +=
                        "<table style=\"margin-top:5px;float:left\"><tr style=\"height:${highestImage/10 + 10}px\">" +
                                "<td vertical-align=\"center\" align=\"center\">" +
                                "<img src=file://${it.absolutePath} alt=\"Question Image\" style=\"width:${widthImage /10}px; height:${heightImage / 10}px;\">" +
                                "</td>" +
                                "</tr>" +
                                "<tr>" +
                                "<td align=\"center\">" +
                                resources.getString(R.string.pdfPreview_label_image) + ": $imageCount" +
                                "</td>" +
                                "</tr>" +
                                "</table>"
                    // imageCount is a field, so the next question's images continue the numbering.
                    imageCount += 1
                }
            }
        }
        imageHtmlCode+="<td><tr>"

        return imageHtmlCode
    }

    /**
     * Resizes every existing image file of an answer to the width and quality stored for
     * preferenceType and saves it under the answer's folder, named by image id. Image records
     * whose file is missing are skipped.
     */
    private fun imagesResizing(answer: FAAnswer, preferenceType: String = "pdfPreview") {
        for (image in answer.faImage){
            val attachedFile = File(image.path ?: "")
            if (attachedFile.exists()) {
                // The preference keys are built from preferenceType, so "pdfPreview" reads
                // "pdfPreviewSize" and "pdfPreviewQuality"; element 0 is used as width and element
                // 1 as quality.
                val preference = ImageHelper.getPDFPreference(
                    preferenceType + "Size",
                    preferenceType + "Quality"
                )

                val width = preference[0]
                val quality = preference[1]

                val imageBitmap = BitmapFactory.decodeFile(attachedFile.absolutePath)
                // The resize result is asserted non-null, so a file that fails to decode or resize
                // throws here.
                val resized = ImageHelper.resizeMyBitmap(imageBitmap, width, quality.toInt())!!

                saveQuestionsPdfImage(resized, image.imageId, answer.answerId + "_" + preferenceType)
            }
        }

    }

    /**
     * Raises highestImage to the tallest file in the answer's resized folder; it never lowers it.
     * Must run after imagesResizing has written that folder.
     */
    private fun getHighestForImagesInAnswer(answer: FAAnswer, preferenceType: String = "pdfPreview"){

        val pdfDirectory = File(tempDirectoryPath(), answer.answerId + "_" + preferenceType)
        if (pdfDirectory.exists()) {
            // walk the directory tree
            pdfDirectory.walk().forEach {
                // ignore directories
                if (!it.isDirectory) {
                    val imageSizePx = BitmapFactory.decodeFile(it.absolutePath)
                    val heightImage = imageSizePx.height
                    if (heightImage > highestImage) {
                        highestImage = heightImage

                    }
                }
            }

        }

    }

    /**
     * Loads the report HTML and sets the WebView so the page opens zoomed out to its full width
     * and can be pinch-zoomed without on-screen buttons.
     */
    fun initializeWebViewSendPdf(data: String?) {

        //Initialise Webview Settings
        val webView = findViewById<View>(de.mcr.checklist.R.id.webViewPdfReview) as WebView
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "")
        webView.setInitialScale(1)
        webView.settings.setUseWideViewPort(true)
        webView.settings.setLoadWithOverviewMode(true)
        webView.settings.builtInZoomControls = true
        webView.settings.setDisplayZoomControls(false)
        webView.settings.setSupportZoom(true)
        webView.settings.setAllowFileAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Escapes characters that would break HTML. Example: "A & B <1>" becomes "A &amp; B
     * &lt;1&gt;".
     */
    private fun htmlText(value: String): String = TextUtils.htmlEncode(value)

    /**
     * Encodes the characters as ISO-8859-1 bytes and decodes those bytes as UTF-8. If the charset
     * is unsupported, the empty result is returned.
     */
    private fun convertUTF8ToString(s: String): String {
        var result = ""
        try {
            val bytes = s.toByteArray(charset("ISO-8859-1"))
            result = String(bytes, Charsets.UTF_8)
        } catch (ex: UnsupportedEncodingException) {
        }
        return result
    }

    /**
     * Sends the PDF and, when it exists, the extra file either through a chosen mail app or a
     * general share chooser. Does nothing if the PDF file is missing.
     */
    private fun sendPDF(pdfFile: File, attachmentFile: File?) {
        if (pdfFile.exists()) {

            var packageName = sharedPrefs.getValue(sharedPrefs.keyEmailPackageName, "") as String

            // FileProvider turns the file into a content URI; the authority must match a provider
            // declared with this exact name, or getUriForFile throws.
            val uriPdfPath: Uri = FileProvider.getUriForFile(
                this@PDFPreviewViewActivity,
                applicationContext.packageName + ".my.package.name.provider",
                pdfFile
            )

            val attachmentPathList : ArrayList<Uri> = ArrayList()
            attachmentPathList.add(uriPdfPath)
            attachmentFile?.let {
                if (it.exists()) {
                    val attachmentPath = FileProvider.getUriForFile(
                        this@PDFPreviewViewActivity,
                        applicationContext.packageName + ".my.package.name.provider",
                        attachmentFile
                    )
                    attachmentPathList.add(attachmentPath)

                }
            }

            //Set Subject
            var emailSubject =
                if (configurationModules.email.emailSubject != "") convertVariableString(configurationModules.email.emailSubject) else "${faAssignment!!.name}:${getDescription()}"

            //Set Body
            val emailBody =
                if (configurationModules.email.emailBody != "") convertVariableString(
                    configurationModules.email.emailBody
                ) else ""

            // email_header names a slug key; the recipient is the name of the first slug whose key
            // matches it, ignoring case. No header or no matching slug gives an empty recipient.
            // The CC uses the same lookup with emailcc_header.
            val emailHeader = faAssignment!!.email_header
            val recipientsFromHeader =
                if (emailHeader.isNullOrEmpty()) "" else faAssignment!!.faSlugs.firstOrNull { it.slug.equals(faAssignment!!.email_header, true) }?.name
                    ?: ""

            //Set CC
            val emailccHeader = faAssignment!!.emailcc_header
            val recipientsCCFromHeader =
                if (emailccHeader.isNullOrEmpty()) "" else faAssignment!!.faSlugs.firstOrNull { it.slug.equals(faAssignment!!.emailcc_header, true) }?.name
                    ?: ""

            /***** Send mail extra **********/

            val prefs = App.prefsDefault
            // The sendDataKey preference, true by default, selects the general share chooser;
            // false lists the mail apps found on the device.
            if (!prefs!!.getBoolean(resources.getString(R.string.sendDataKey), true)) {

                var found = false
                // The mailto intent is only used to ask the package manager which activities
                // handle mail.
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","example@gmail.com", null))
                // Set the subject
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail subject")

                val resolveInfos = packageManager.queryIntentActivities(emailIntent, 0)
                // With several mail apps, a saved package name that contains an app's package or
                // activity name selects that app. With a single app, that app is taken whatever
                // was saved.
                for (resolveInfo in resolveInfos) {
                    if (resolveInfos.size > 1) {
                        if (packageName != "" && (packageName.contains(resolveInfo.activityInfo.packageName, true) || packageName.contains(resolveInfo.activityInfo.name, true))) {
                            packageName = resolveInfo.activityInfo.packageName
                            found = true
                            break
                        }
                    } else {
                        packageName = resolveInfo.activityInfo.packageName
                        found = true
                    }

                }

                // A chooser is shown when no app was matched or when there is an extra file,
                // because the direct intent below carries only the PDF.
                if (resolveInfos.size > 0 && (!found || attachmentPathList.size >1)) {
                    val emailIntentList = ArrayList<LabeledIntent>()
                    resolveInfos.forEach { resolveInfo ->
                        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                            component = ComponentName(
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name
                            )
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipientsFromHeader))
                            putExtra(Intent.EXTRA_CC, arrayOf(recipientsCCFromHeader))
                            putParcelableArrayListExtra(
                                Intent.EXTRA_STREAM,
                                attachmentPathList
                            )
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                            putExtra(Intent.EXTRA_TEXT, emailBody)
                        }
                        emailIntentList.add(
                            LabeledIntent(
                                emailIntent, resolveInfo.activityInfo.packageName,
                                resolveInfo.loadLabel(packageManager),
                                resolveInfo.icon
                            )
                        )
                    }
                    // The chooser reports the picked app to MailReceiver through this
                    // PendingIntent's IntentSender.
                    val pi = PendingIntent.getBroadcast(this@PDFPreviewViewActivity, 0, Intent(this@PDFPreviewViewActivity, MailReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    // The last intent becomes the chooser's main target and the rest are passed as
                    // extra initial intents, so every found app is offered once.
                    val chooser = Intent.createChooser(emailIntentList.removeAt(emailIntentList.size - 1), "Chose Default Mail", pi.intentSender)
                    // Convert the Intent list into an array
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntentList.toTypedArray())
                    startActivity(chooser)
                } else if (packageName != "" && found) {
                    // Create new intent
                    val emailIntent = Intent(Intent.ACTION_SEND)

                    // Direct path: the saved app gets a plain ACTION_SEND with only the PDF
                    // stream, restricted to that package.
                    emailIntent.type = "application/PDF"
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipientsFromHeader))
                    emailIntent.putExtra(Intent.EXTRA_CC, arrayOf(recipientsCCFromHeader))
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uriPdfPath)
                    emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody)

                    emailIntent.setPackage(packageName)
                    startActivity(emailIntent)
                } else {
                    alertDialogHelper!!.alertMessage(
                        this@PDFPreviewViewActivity,
                        resources.getString(R.string.alertEmailError),
                        resources.getString(R.string.pdfPreviewActivity_alertTitle_notice)
                    )
                }
            } else {
                //Set Intent
                val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipientsFromHeader))
                sendIntent.putExtra(Intent.EXTRA_CC, arrayOf(recipientsCCFromHeader))
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentPathList)
                sendIntent.type = "application/PDF"
                sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody)

                // Verify that the intent will resolve to an activity
                if (sendIntent.resolveActivity(packageManager) != null) {
                    startActivity(Intent.createChooser(sendIntent, "Share"))
                } else {
                    alertDialogHelper!!.alertMessage(
                        this@PDFPreviewViewActivity,
                        resources.getString(R.string.alertEmailError),
                        resources.getString(R.string.pdfPreviewActivity_alertTitle_notice)
                    )
                }

            }
        }
    }

    /**
     * Joins the names of the first three slugs by list position, each with a leading space. Empty
     * names are skipped but still count. Example: "A", "", "B", "C" gives " A B".
     */
    private fun getDescription(): String {
        var description = ""
        var index = 0
        for (slug in faAssignment!!.faSlugs) {

            if (index < 3 && slug.name != "") {
                description += " " + slug.name
            }
            index++

        }
        return description
    }

    /**
     * Called by the alert dialog; only a confirmed answer to the size warning sends, and only if a
     * PDF was already created.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {

        if (onClickButton == buttonSendEmailOnClick && confirm) {
            pdfFile?.let{
                sendPDF(it, attachmentFile)
            }
        }
    }

    /**
     * Hides the loading screen and creates the PDF with the fetched file as extra attachment.
     */
    fun fetchAttachmentSuccess(attachmentPath: String, forUserFile: Boolean) {
        hideLoadingScreen()
        createPDF(attachmentPath)
    }

    /**
     * On failure the PDF is still created, just without an extra attachment.
     */
    fun fetchAttachmentFailed(errorString: String, forUserFile: Boolean) {
        hideLoadingScreen()
        createPDF()

    }

    /**
     * For choice types, any answer marked "1" counts, including the first entry. For other types,
     * a non-empty first answer counts. Either way, an existing image file on the first answer also
     * counts.
     */
    private fun hasAnswer(question: FAQuestion) : Boolean {
        var result = false

        if(question.type == "singlechoice" || question.type == "multiplechoice"){
            if(question.faAnswers.any{it.answer == "1"})
                result = true
        }else if((question.faAnswers.firstOrNull()?.answer ?: "") != ""){

            result = true
        }

        if(question.faAnswers.firstOrNull() != null){
            for (image in  question.faAnswers.first().faImage) {
                if (image.path != null && image.path != "" && File(image.path!!).exists())
                    result = true
            }
        }


        return result
    }

    /**
     * Removes the temporary directory with the per-answer resized image folders once the activity
     * goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        val tempPdfImageDirectory = File(tempDirectoryPath())

        if (tempPdfImageDirectory.exists()){
            tempPdfImageDirectory.deleteRecursively()
        }
    }
}
