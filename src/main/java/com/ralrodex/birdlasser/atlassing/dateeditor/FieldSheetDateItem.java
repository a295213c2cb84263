/*
 * Mutable row model for the date editor, holding one field sheet's id, start date, pentad,
 * submitted and invalid flags, and protocol type. The copy constructor copies every field but
 * shares the Date object, which stays independent because the editor replaces startDate rather
 * than mutating it. equals and hashCode use all six fields, so they need non-null strings and
 * date. Two copies differ whenever either flag or the date changes.
 */
package com.ralrodex.birdlasser.atlassing.dateeditor;

import java.util.Date;

class FieldSheetDateItem {
	String fieldSheetId;
	Date startDate;
	String pentad;
	boolean submitted;
	boolean invalid;
	String protocolType;

	public FieldSheetDateItem() {

	}

	/**
	 * submitted arrives as a Boolean and is unboxed on assignment, so a null value throws. invalid
	 * always starts false.
	 */
	FieldSheetDateItem(String id, Date startDate, String pentad, Boolean submitted, String protocolType) {
		this.fieldSheetId = id;
		this.startDate = startDate;
		this.pentad = pentad;
		this.submitted = submitted;
		this.protocolType = protocolType;
		invalid = false;
	}

	FieldSheetDateItem(FieldSheetDateItem item) {
		this.fieldSheetId = item.fieldSheetId;
		this.startDate = item.startDate;
		this.pentad = item.pentad;
		this.submitted = item.submitted;
		this.protocolType = item.protocolType;
		this.invalid = item.invalid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FieldSheetDateItem that = (FieldSheetDateItem) o;

		if (submitted != that.submitted) return false;
		if (invalid != that.invalid) return false;
		if (!fieldSheetId.equals(that.fieldSheetId)) return false;
		if (!pentad.equals(that.pentad)) return false;
		if (!startDate.equals(that.startDate)) return false;
		return protocolType.equals(that.protocolType);
	}

	@Override
	public int hashCode() {
		int result = fieldSheetId.hashCode();
		result = 31 * result + pentad.hashCode();
		result = 31 * result + startDate.hashCode();
		result = 31 * result + (submitted ? 1 : 0);
		result = 31 * result + (invalid ? 1 : 0);
		result = 31 * result + protocolType.hashCode();
		return result;
	}
}
