/*
 * Shows one row per PhotoModelView entry, loading any missing thumbnail in the background and
 * showing the delete and edit controls according to the image's URL, path and editable flag.
 * setImageAdapterList replaces the entries, and onBindViewHolder tints the image border and hands
 * the entry to ViewHolder.bind. A loaded thumbnail is stored back on the entry, so a later bind of
 * that entry shows it without loading again. Taps on the delete button or the image go to the
 * adapter's own listener methods, which pass them to the delegate given at construction.
 */
package com.jalneto.firstaudit.ui.adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.PhotoModelView
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.helper.ImageHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

/**
 * Implements the delete and edit callbacks itself only to pass them on, so ViewHolder code calls
 * the adapter and the adapter calls the delegate.
 */
class PhotoListViewAdapter (private val delegate: DelegateDeletePhotoOnClickListener) : RecyclerView.Adapter<PhotoListViewAdapter.ViewHolder>(), DelegateDeletePhotoOnClickListener {
    /**
     * The list belongs to the adapter, but the entry objects in it are the caller's, and fetched
     * thumbnails are kept on those objects.
     */
    private var photoModelViewList = ArrayList<PhotoModelView>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_photo, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
        // position while a background thumbnail load may still write into its views.
        holder.setIsRecyclable(false)
        configureView(holder)

        // Out-of-range positions are skipped, so the border is still set but the row keeps
        // whatever it showed before.
        if (position in 0 until photoModelViewList.size) {
            holder.bind(photoModelViewList[position])
        }
    }

    /**
     * Clears and refills the list, then redraws every row. Later changes to the passed list are
     * not seen until this is called again.
     */
    fun setImageAdapterList(photosList: ArrayList<PhotoModelView>) {
        photoModelViewList.clear()
        photoModelViewList.addAll(photosList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return photoModelViewList.size
    }

    private fun configureView(holder: ViewHolder) {
        val imageView: RoundedImageView = holder.view.findViewById<RoundedImageView>(R.id.news_image_landscape)
        imageView.setBorderColor(configurationModules.colors.c2)
    }

    inner class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        // Shows a loaded thumbnail with the controls that fit its image
        private fun showThumbnail(photoModelView: PhotoModelView, thumbnail: Bitmap?) {
            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            // The edit icon needs a non-empty path, plus either no URL or an editable image. For
            // example, a URL of "" with a path shows it, while a set URL on a non-editable image
            // hides it.
            view.findViewById<ImageView>(R.id.edit_image).visibility = if (((photoModelView.faImage.imageUrl != "" && photoModelView.faImage.isEditable) || photoModelView.faImage.imageUrl == "") && photoModelView.faImage.path != "") View.VISIBLE else View.GONE
            // A remote image (non-empty URL) hides the delete button with INVISIBLE, which, unlike
            // GONE, keeps its space in the layout.
            view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility = if (photoModelView.faImage.imageUrl != "") View.INVISIBLE else View.VISIBLE
            view.findViewById<RoundedImageView>(R.id.news_image_landscape).setImageBitmap(thumbnail)
        }

        fun bind(photoModelView: PhotoModelView) {
            // A background load starts only when no thumbnail is stored and the path is non-empty.
            // A stored thumbnail is shown at once; without one the row shows the not-found image
            // with both controls hidden.
            if (photoModelView.thumbnail == null && photoModelView.faImage.path != null && photoModelView.faImage.path != "") {
                // Load the thumbnail in the background, then show it with the matching controls
                photoModelView.doAsync {
                    // The non-null assertion holds because this load starts only after path was
                    // checked to be neither null nor empty. The helper's result may still be null.
                    val thumbnail: Bitmap? = ImageHelper.getThumbnailFromImage(photoModelView.faImage.path!!)
                    // Stores the result on the entry this row was bound to.
                    photoModelView.thumbnail = thumbnail
                    // Runs the display step after the load finishes, back on the UI thread where
                    // the views may be touched.
                    onComplete {
                        showThumbnail(photoModelView, thumbnail)
                    }
                }
                // These lines run at once, before the load finishes. A spinner in the configured
                // colour replaces both controls until showThumbnail hides it.
                view.findViewById<ProgressBar>(R.id.progress).indeterminateTintList = ColorStateList.valueOf(configurationModules.colors.c2)
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.edit_image).visibility = View.INVISIBLE
                view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility = View.INVISIBLE
            } else if (photoModelView.thumbnail != null) {
                showThumbnail(photoModelView, photoModelView.thumbnail)
            } else {
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                view.findViewById<ImageView>(R.id.edit_image).visibility = View.INVISIBLE
                view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility = View.INVISIBLE
                view.findViewById<RoundedImageView>(R.id.news_image_landscape).setImageResource(R.drawable.ic_image_not_found)
            }

            // The tap is checked against the URL again, so only local photos (empty URL) are
            // forwarded. The whole row view, not the button, is passed on.
            view.findViewById<ImageView>(R.id.buttonDeletePhoto).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (photoModelView.faImage.imageUrl == "") {
                            deletePhotoOnClickListener(v = this@ViewHolder.view, faImage = photoModelView.faImage)
                        }
                    }
                })

            view.findViewById<RoundedImageView>(R.id.news_image_landscape).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Taps on the image forward an edit only for editable images; any other
                        // tap does nothing.
                        if (photoModelView.faImage.isEditable) {
                            editPhotoOnClickListener(v = this@ViewHolder.view, faImage = photoModelView.faImage)
                        }
                    }
                })
        }
    }

    override fun deletePhotoOnClickListener(v: View, faImage: FAImage) {
        delegate.deletePhotoOnClickListener(v, faImage)
    }

    override fun editPhotoOnClickListener(v: View, faImage: FAImage) {
        delegate.editPhotoOnClickListener(v, faImage)
    }
}
