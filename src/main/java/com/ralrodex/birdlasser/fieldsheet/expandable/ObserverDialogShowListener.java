/*
 * Wires the positive button of the observer dialog once the dialog is on screen, so that
 * ObserverSaveClickListener handles the click in place of the dialog's default handling, which
 * would close it. The listener holds the fragment, the dialog, both text fields, the record and
 * the number field's layout, and the click listener reads all of them from it. The button only
 * exists after the dialog is shown, so the wiring runs as an OnShowListener.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.ralrodex.common.record.Record;

class ObserverDialogShowListener implements DialogInterface.OnShowListener {
    final RecordListFragment fragment;
    final AlertDialog dialog;
    final EditText observerNumberText;
    final EditText observerNameText;
    final Record record;
    final TextInputLayout layout;

    ObserverDialogShowListener(RecordListFragment fragment, AlertDialog dialog, EditText observerNumberText, EditText observerNameText, Record record, TextInputLayout layout) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.observerNumberText = observerNumberText;
        this.observerNameText = observerNameText;
        this.record = record;
        this.layout = layout;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new ObserverSaveClickListener(this));
    }
}
