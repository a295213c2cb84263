/*
 * Handles the observer dialog's submit button. The observer number must contain something other
 * than spaces, but the name may be blank. With a valid number, both values are stored on the
 * application object before submitRecord runs, because the submit intent reads them from there,
 * and then the dialog closes. Otherwise the number field shows an error and takes focus, and the
 * dialog stays open.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.view.View;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Validation;

class ObserverSaveClickListener implements View.OnClickListener {
    final ObserverDialogShowListener listener;

    ObserverSaveClickListener(ObserverDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String observerNumber = listener.observerNumberText.getText().toString();
        String observerName = listener.observerNameText.getText().toString();
        if (Validation.isNotEmptyOrSpaces(observerNumber)) {
            RalrodexApplication.getInstance().setObserverName(observerName);
            RalrodexApplication.getInstance().setObserverNumber(observerNumber);
            listener.fragment.submitRecord(listener.record);
            listener.dialog.dismiss();
        } else {
            listener.layout.setError(listener.fragment.getString(R.string.error_invalid_observer_number));
            listener.layout.requestFocus();
        }
    }
}
