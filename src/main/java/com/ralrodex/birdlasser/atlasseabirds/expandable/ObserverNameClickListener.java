/*
 * Handles the submit button of the observer dialog: when the number field holds something other
 * than spaces, it stores the name and number on the application, submits the record through the
 * fragment and closes the dialog. Otherwise it shows an error on the number input and keeps the
 * dialog open. The name may be empty; only the number is checked.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.view.View;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Validation;

class ObserverNameClickListener implements View.OnClickListener {

    final ObserverDialogShowListener outer;

    ObserverNameClickListener(ObserverDialogShowListener listener) {
        outer = listener;
    }

    @Override
    public void onClick(View view) {

        String number = outer.numberField.getText().toString();
        String name = outer.nameField.getText().toString();

        if (Validation.isNotEmptyOrSpaces(number)) {
            RalrodexApplication.getInstance().setObserverName(name);
            RalrodexApplication.getInstance().setObserverNumber(number);

            outer.fragment.submitRecord(outer.record);

            outer.dialog.dismiss();
        } else {
            outer.inputLayout.setError(outer.fragment.getString(R.string.error_invalid_observer_number));
            outer.inputLayout.requestFocus();
        }
    }
}
