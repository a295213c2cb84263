/*
 * Hosts the field-sheet date editor layout. When the intent's tripCardId resolves to a trip card,
 * its name becomes the action bar title and initToolbar is not called; otherwise initToolbar runs.
 */
package com.ralrodex.birdlasser.atlassing.dateeditor;

import android.os.Bundle;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.tripcard.TripCard;

public class FieldSheetDateEditorActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_field_sheet_date_editor);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			TripCard tripCard = TripCard.getTripCard(this, extras.getString("tripCardId"));
			if (tripCard != null) {
				setActionBarTitle(tripCard.name);
				return;
			}
		}
		initToolbar();
	}
}
