/*
 * Gives the submit dialog's positive button its own click handler once the dialog is on screen, so
 * a press runs the observer-number check instead of closing the dialog at once. It holds the
 * fragment, dialog, record and input views for ObserverNumberClickListener to read.
 */
package com.ralrodex.birdlasser.incidental;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.ralrodex.common.record.Record;

class ObserverDialogShowListener implements DialogInterface.OnShowListener {

	final IncidentalListFragment fragment;
	final AlertDialog dialog;
	final EditText observerNumberEdit;
	final EditText observerNameEdit;
	final Record record;
	final TextInputLayout observerNumberLayout;

	ObserverDialogShowListener(IncidentalListFragment fragment, AlertDialog dialog, EditText observerNumberEdit, EditText observerNameEdit, Record record, TextInputLayout observerNumberLayout) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.observerNumberEdit = observerNumberEdit;
		this.observerNameEdit = observerNameEdit;
		this.record = record;
		this.observerNumberLayout = observerNumberLayout;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// The button exists only after the dialog is shown. Setting its listener directly
		// overrides AlertDialog's default dismiss on click.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new ObserverNumberClickListener(this));
	}
}
