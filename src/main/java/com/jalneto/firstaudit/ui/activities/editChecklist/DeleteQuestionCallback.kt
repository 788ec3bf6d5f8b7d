/*
 * Passes the nested index lists of deleted components to presenter.updateView as its third
 * argument, with the other two arguments null.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

internal class DeleteQuestionCallback(
        private val presenter: EditChecklistPresenter
): Function1<ArrayList<ArrayList<Int>>, Unit> {

    override fun invoke(deletedComponent: ArrayList<ArrayList<Int>>) {
        presenter.updateView(null, null, deletedComponent)
    }
}
