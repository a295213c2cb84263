/*
 * Handles the submit press in the observer dialog. A non-blank number is saved with the name on
 * the application object and passed to the fragment's confirmObserverNumber, then the dialog
 * closes. A blank number shows an error and keeps the dialog open.
 */
package com.ralrodex.birdlasser.incidental;

import android.view.View;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Validation;

class ObserverNumberClickListener implements View.OnClickListener {

	final ObserverDialogShowListener outer;

	ObserverNumberClickListener(ObserverDialogShowListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(View view) {
		String observerNumber = outer.observerNumberEdit.getText().toString();
		String observerName = outer.observerNameEdit.getText().toString();
		// Only the number is validated, so a blank observer name is still stored.
		if (Validation.isNotEmptyOrSpaces(observerNumber)) {
			RalrodexApplication.getInstance().setObserverName(observerName);
			RalrodexApplication.getInstance().setObserverNumber(observerNumber);
			outer.fragment.confirmObserverNumber(outer.record, observerNumber);
			outer.dialog.dismiss();
		} else {
			outer.observerNumberLayout.setError(outer.fragment.getString(R.string.error_invalid_observer_number));
			outer.observerNumberLayout.requestFocus();
		}
	}

}
