/*
 * Runs when the observer dialog is shown and replaces the submit button's click handler with an
 * ObserverNameClickListener. It keeps the fragment, dialog, input fields, record and input layout
 * for that listener to read. The positive button exists only once the dialog is shown, so this is
 * done in onShow, and the dialog no longer closes by itself on submit.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.ralrodex.common.record.Record;

class ObserverDialogShowListener implements DialogInterface.OnShowListener {

    final AtlasSeabirdsListFragment fragment;
    final AlertDialog dialog;
    final EditText numberField;
    final EditText nameField;
    final Record record;
    final TextInputLayout inputLayout;

    ObserverDialogShowListener(AtlasSeabirdsListFragment fragment, AlertDialog dialog, EditText numberField, EditText nameField, Record record, TextInputLayout inputLayout) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.numberField = numberField;
        this.nameField = nameField;
        this.record = record;
        this.inputLayout = inputLayout;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // Override the click event for the positive button
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setOnClickListener(new ObserverNameClickListener(this));
    }
}
