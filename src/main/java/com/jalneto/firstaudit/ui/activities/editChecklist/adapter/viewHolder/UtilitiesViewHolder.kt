/*
 * Lays out a row of up to four utility buttons (info, delete, camera, commentary) from flags on
 * the UtilitiesViewType data. Each button is shown or hidden. Visible ones get their spacing by
 * cloning utilityLayout's current constraints into a ConstraintSet, connecting one edge, and
 * applying it back. In this chain, delete follows info, camera follows delete, and commentary
 * follows camera. Because each block clones what the previous block applied, the edits accumulate
 * within one bind. Taps are reported to the listener, and small badges show the image count and
 * whether commentary text exists.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import org.jetbrains.anko.backgroundColor

class UtilitiesViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener
) : BaseViewHolder(itemView) {
    override fun bind(modelView: ViewType<*>) {

        // The cast throws if any other ViewType reaches this holder.
        val data = (modelView as UtilitiesViewType).data()




        itemView.findViewById<ConstraintLayout>(R.id.cameraUtilityButtonLayout).run {

            // Every branch below sets visibility explicitly, because a recycled holder may still
            // show buttons from its previous row.
            if(data.haveImage){

                var startMarging = 0

                // The camera gets a start margin when any button sits before it. The condition
                // reduces to "info shown or delete shown". For example, infoBox "x" with no delete
                // gives the margin, while empty infoBox and no delete gives 0.
                if((data.infoBox != "" && data.haveDelete.not()) || data.haveDelete){
                    startMarging = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                }

                var endMargin = 0

                // The end margin separates the camera from a commentary button that follows it;
                // without commentary, the camera's end edge sits flush.
                if(data.haveCommentary){
                    endMargin = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                }

                // The clone reads the layout's constraints as they are now, so connections applied
                // by earlier binds or blocks are kept and only this edge is replaced.
                val set = ConstraintSet()
                set.clone(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))
                set.connect(de.mcr.checklist.R.id.cameraUtilityButtonLayout,ConstraintSet.START,de.mcr.checklist.R.id.deleteUtilityButton,ConstraintSet.END,startMarging)
                set.connect(de.mcr.checklist.R.id.cameraUtilityButtonLayout,ConstraintSet.END,de.mcr.checklist.R.id.commentaryUtilityButtonLayout,ConstraintSet.START,endMargin)
                set.applyTo(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))

                setOnClickListener {
                    editCheckListOnItemClickListener.tackImageOnClick(modelView)
                }

                visibility = View.VISIBLE

                // A red background marks a photo that the question requires; otherwise the row's
                // normal c9 colour is used.
                backgroundColor = (if (data.isRequiredPhoto) context.color(R.color.Red) else configurationModules.colors.c9)

                findViewById<ImageView>(R.id.cameraUtilityButton).setColorFilter(configurationModules.colors.c19)

                findViewById<TextView>(R.id.imageCountTextView).run {
                    // The count badge shows only for a positive count. For example, imageCount 3
                    // shows "3", while 0 hides the badge.
                    if(data.haveImage && data.imageCount > 0) {
                        visibility = View.VISIBLE
                        text = data.imageCount.toString()
                        background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(configurationModules.colors.c2, BlendModeCompat.SRC_ATOP)
                    } else {
                        visibility = View.GONE
                    }
                }
            } else {
                visibility = View.GONE
            }

        }




        itemView.findViewById<ImageView>(R.id.infoUtilityButton).run {
            // The info button is shown whenever infoBox is non-empty. It has no constraint edit of
            // its own, and the delete button connects to it as its anchor.
            if(data.infoBox != ""){
                setOnClickListener {
                    editCheckListOnItemClickListener.openAttachment(modelView)
                }
                visibility = View.VISIBLE
                backgroundColor =  configurationModules.colors.c9
                setColorFilter(configurationModules.colors.c19)
            } else {
                visibility = View.GONE
            }
        }

        itemView.findViewById<ConstraintLayout>(R.id.commentaryUtilityButtonLayout).run {

            if(data.haveCommentary){

                var startMargin = 0

                // The commentary gets its own start margin only when info is its only predecessor,
                // meaning info is shown but neither camera nor delete is. With a camera present,
                // the gap comes from the camera's end margin set above.
                if(data.infoBox != "" && (data.haveImage.not() && data.haveDelete.not())){
                    startMargin = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                }

                val set = ConstraintSet()
                set.clone(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))
                set.connect(de.mcr.checklist.R.id.commentaryUtilityButtonLayout,ConstraintSet.START,de.mcr.checklist.R.id.cameraUtilityButtonLayout,ConstraintSet.END,startMargin)
                set.applyTo(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))

                setOnClickListener {
                    editCheckListOnItemClickListener.expandEditText(modelView)
                }

                visibility = View.VISIBLE

                backgroundColor = configurationModules.colors.c9

                findViewById<ImageView>(R.id.commentaryUtilityButton).setColorFilter(configurationModules.colors.c19)

                findViewById<View>(R.id.commentaryStatusView).run {
                    // The status dot is shown only when commentary text exists, so an empty
                    // commentary leaves just the plain button.
                    if(data.haveCommentary && data.commentary.length > 0) {
                        visibility = View.VISIBLE
                        background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(configurationModules.colors.c2, BlendModeCompat.SRC_ATOP)
                    } else {
                        visibility = View.GONE
                    }
                }
            } else {
                visibility = View.GONE
            }

        }

        itemView.findViewById<ImageView>(R.id.deleteUtilityButton).run {
            // The delete button is an ImageView, so it is positioned and coloured directly rather
            // than through a wrapping layout.
            if(data.haveDelete){

                var startMargin = 0

                // Delete needs a start margin only when the info button is visible in front of it.
                if(data.infoBox != ""){
                    startMargin = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                }

                val set = ConstraintSet()
                set.clone(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))
                set.connect(de.mcr.checklist.R.id.deleteUtilityButton,ConstraintSet.START,de.mcr.checklist.R.id.infoUtilityButton,ConstraintSet.END,startMargin)
                set.applyTo(itemView.findViewById<ConstraintLayout>(R.id.utilityLayout))

                visibility = View.VISIBLE
                backgroundColor =  configurationModules.colors.c9
                setColorFilter(configurationModules.colors.c19)
                // Tapping delete reports the whole row to deleteQuestion; the holder itself
                // removes nothing.
                setOnClickListener {
                    editCheckListOnItemClickListener.deleteQuestion(modelView)
                }
            } else {
                visibility = View.GONE
            }
        }



    }

}
