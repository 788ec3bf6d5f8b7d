/*
 * Deletes an assignment with everything linked to it, then its files on disk. For each question,
 * deletion goes from images, answers, dependency items and dependencies up to the question. After
 * the questions come the checklist, the slugs and the assignment itself, each removed by its key
 * field. During the walk it checks the first signature, each question's global signature and each
 * image path. If any of these lies outside the assignment files folder, the assignment's internal
 * directory is removed too.
 */
package com.jalneto.firstaudit.dpModel

import com.jalneto.firstaudit.extensions.removeDirectoryForAssignmentID
import com.jalneto.firstaudit.extensions.removeInternalDirectoryForAssignmentID
import com.vicpin.krealmextensions.delete

fun FAAssignment.cascadeDelete() {
    // The internal directory is removed as well when any stored file lies outside the assignment files folder
    var removeInternal = !this.signature1!!.contains("/files/assignmentFiles/")
    this.faChecklist?.let { checklist ->
        checklist.faQuestions.forEach { question ->
            if (!question.globalSignature.contains("/files/assignmentFiles/")) {
                removeInternal = true
            }
            question.faAnswers.forEach { answer ->
                answer.faImage.forEach { image ->
                    if (image.path != null && !image.path!!.contains("/files/assignmentFiles/")) {
                        removeInternal = true
                    }
                    FAImage().delete { equalTo("imageId", image.imageId) }
                }
                FAAnswer().delete { equalTo("answerId", answer.answerId) }
            }
            question.faDependencies.forEach { dependency ->
                dependency.dependencyItems.forEach { dependencyItem ->
                    FADependencyItem().delete { equalTo("dependencyItemID", dependencyItem.dependencyItemID) }
                }
                FADependency().delete { equalTo("dependencyID", dependency.dependencyID) }
            }
            FAQuestion().delete { equalTo("questionID", question.questionID) }
        }
        // The checklist is deleted only after every question under it has been walked and deleted.
        FAChecklist().delete { equalTo("checklistID", checklist.checklistID) }
    }
    this.faSlugs.forEach { slug ->
        FASlug().delete { equalTo("slugId", slug.slugId) }
    }
    this.delete { equalTo("id", this@cascadeDelete.id) }
    removeDirectoryForAssignmentID(this.id)
    // The flag holds true if even one file was found outside the folder. For example, one outside
    // image among ten is enough.
    if (removeInternal) {
        removeInternalDirectoryForAssignmentID(this.id)
    }
}
