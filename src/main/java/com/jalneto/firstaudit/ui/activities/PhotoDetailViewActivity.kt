/*
 * Loads an image record from Realm using the "ImageID" intent extra, decodes its file into a
 * bitmap shown in an ImageView, and lays a SignaturePad over it for drawing in one of seven pen
 * colors. Once the window has focus, the pad is resized to the on-screen bounds of the displayed
 * image so strokes line up with the photo. On save, the pad's transparent stroke bitmap is scaled
 * to the decoded bitmap's size and merged onto it through ImageHelper. The record is then flagged
 * as not uploaded and written back, and the merged bitmap is handed to saveEditImage with the
 * record's path. The selected pen is shown only by the buttons' drawables, which
 * setPenBackgroundImage swaps.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.saveEditImage
import com.jalneto.firstaudit.helper.ImageHelper
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import java.io.File
import kotlinx.android.synthetic.main.activity_photo_detail_view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

//Shows a photo and lets the user draw on it
class PhotoDetailViewActivity : AppCompatActivity() {

    var faAssignment : FAAssignment? = null
    //obj bitmap that containe the specific image
    private var imageBitmap : Bitmap? = null
    //scaled image size
    private var scaleImageWidth: Int? = 0
    /**
     * Displayed size of the image in pixels, set in onWindowFocusChanged from the mapped drawable
     * bounds and used to size the drawing pad.
     */
    private var scaleImageHeight: Int? = 0

    //real image size
    private var bitmapWidth: Int? = 0
    /**
     * Pixel size of the decoded bitmap, set right after decoding; the displayed size above is
     * usually smaller, and the save step scales the strokes from that size up to this one.
     */
    private var bitmapHeight: Int? = 0

    //event fired on create photo detail view
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // configureView reads the synthetic view properties, so it must run after the layout is
        // inflated here.
        setContentView(R.layout.activity_photo_detail_view)
        //configure the view
        configureView()

        //retrive image obj form DB

        val faImage = FAImage().queryFirst { equalTo("imageId", intent.getStringExtra("ImageID")) }

        //check if file exist
        val photoFile = File(faImage!!.path ?: "")
        // When the file is missing the method returns before any listener is bound, so the back,
        // save and pen buttons do nothing and imageBitmap stays null.
        if (!photoFile.exists()) return
        //transfom file to Bitmap
        imageBitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
        // Both sizes are read after decoding, so they describe the full-resolution photo and not
        // the scaled view.
        bitmapWidth  = imageBitmap!!.width
        bitmapHeight = imageBitmap!!.height
        // Setting the bitmap gives the ImageView a drawable, which getImageBounds later needs to
        // compute the pad size.
        imageViewEditor.setImageBitmap(imageBitmap)
        //default red corlor
        setPenBackgroundImage(0)
        //set pen defautl color red on start
        imageEditorPad.setPenColor(Color.RED)

        // No callback reacts to drawing; the strokes are read only when Save is pressed.
        imageEditorPad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onSigned() {

            }

            override fun onClear() {}

            override fun onStartSigning() {}
        })
        //bind back button
        buttonBackImageEditor.setOnClickListener {
            // Leaves without touching the record or the file, so any strokes are discarded.
            finish()
        }
        //bind Clear button
        buttonClearImge.setOnClickListener {
            //clean the canvas
            imageEditorPad.clear()
        }
        //bind Save button
        buttonSaveImage.setOnClickListener {
            //get drowed Image scaled to the real image size
            val drowedImg = Bitmap.createScaledBitmap(imageEditorPad.transparentSignatureBitmap,imageBitmap!!.width,imageBitmap!!.height,false)
            //join drowed and normal image
            val finalImage = ImageHelper.mergeBitmap(imageBitmap!!,drowedImg)
            // The stroke bitmap was stretched to the decoded size just before this. For example, a
            // 1080x810 pad over a 4000x3000 photo is scaled by about 3.7 on both axes, so merged
            // strokes land on the same photo pixels they covered on screen. A null result from
            // mergeBitmap skips both the record update and the file write, and finish still runs.
            finalImage?.let {
                //mark the image as not uploaded on the DB
                faImage.also {
                    // The flag is written to Realm before the file is saved, so the record is
                    // already marked as not uploaded by the time saveEditImage runs.
                    it.isUploaded = false
                    it.createOrUpdate()
                }
                //save the change local file
                saveEditImage(faImage.path!!, it)
            }
            //finish the activity
            finish()
        }
        //bind button penRed Event
        buttonPenRed.setOnClickListener {
            //set the back image
            setPenBackgroundImage(0)
            //Change pen color
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Red))
        }
        //bind button penOrange event
        buttonPenOrange.setOnClickListener {
            // Each button passes its index to setPenBackgroundImage, so these numbers must stay in
            // step with the branches there: 0 red, 1 orange, 2 yellow, 3 green, 4 blue, 5 indigo,
            // 6 Blac.
            setPenBackgroundImage(1)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Orange))
        }
        //bind button penYellow event
        buttonPenYellow.setOnClickListener {
            setPenBackgroundImage(2)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Yellow))
        }
        //bind button penGreen event
        buttonPenGreen.setOnClickListener {
            setPenBackgroundImage(3)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Green))
        }
        //bind button penBlue event
        buttonPenBlue.setOnClickListener {
            setPenBackgroundImage(4)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Blue))
        }
        //bind button penIndigo event
        buttonPenIndigo.setOnClickListener {
            setPenBackgroundImage(5)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Indigo))
        }
        //bind button penBlac event
        buttonPenBlac.setOnClickListener {
            setPenBackgroundImage(6)
            imageEditorPad.setPenColor(ContextCompat.getColor(this,R.color.Blac))
        }

    }

    //function that manage and init the view content
    private fun configureView() {
        //fix the screen at portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        //Change StatusBar color
        this@PhotoDetailViewActivity.changStatusBarColor(configurationModules.colors.c1)
        //Binds colors
        photoDetailLayout.setBackgroundColor(configurationModules.colors.c1)

        // Buttons take c2 as background and c3 as text, the title text takes c4, and the layout
        // and status bar share c1.
        buttonBackImageEditor.setBackgroundColor(configurationModules.colors.c2)
        editTxtImageEditor.textColor = configurationModules.colors.c4
        buttonClearImge.setBackgroundColor(configurationModules.colors.c2)
        buttonClearImge.textColor = configurationModules.colors.c3
        buttonSaveImage.setBackgroundColor(configurationModules.colors.c2)
        buttonSaveImage.textColor = configurationModules.colors.c3
    }

    //set the button as selected
    private fun setPenBackgroundImage(option: Int) {
        // Each branch gives bt_edited to the chosen button and bt_edited_ok to the other six, so
        // one button at a time looks selected. A value outside 0 to 6 matches no branch and leaves
        // every drawable as it was.
        when(option) {
            0 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            1 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            2 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            3 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            4 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            5 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            6 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
            }
        }
    }

    //onWindowFocuschanged Event
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // This runs on both gaining and losing focus and recomputes the size each time; by then
        // layout has run, so the image matrix reflects how the photo is fitted in the view.
        super.onWindowFocusChanged(hasFocus)
        //size the ImageEditorPad to the bounds of the displayed image
        val imageViewRect = getImageBounds(imageViewEditor)
        // The float bounds are truncated, so a mapped width of 1080.6 becomes 1080.
        scaleImageWidth = imageViewRect.width().toInt()
        scaleImageHeight  = imageViewRect.height().toInt()

        // The sizes are written into the pad's existing layout params, so the pad covers the drawn
        // photo area rather than the whole ImageView.
        imageEditorPad.layoutParams.height = scaleImageHeight!!
        imageEditorPad.layoutParams.width  = scaleImageWidth!!
        // A transparent background lets the photo underneath show through the pad.
        imageEditorPad.backgroundColor = Color.TRANSPARENT
    }

    //bounds of the drawable as shown inside the ImageView
    private fun getImageBounds(imageView: ImageView): RectF {
        // If no drawable is set, the empty rect is returned, giving the pad a width and height of
        // 0.
        val rect = RectF()
        val drawable = imageView.getDrawable()

        if (drawable != null) {
            val matrix = imageView.getImageMatrix()
            // mapRect applies the view's image matrix, which holds the scale and offset from its
            // scale type, to the drawable's intrinsic bounds. For example, a 4000x3000 drawable
            // under a 0.27 scale maps to about 1080x810 in view coordinates.
            matrix.mapRect(rect, RectF(drawable.bounds))
        }

        return rect
    }
}
