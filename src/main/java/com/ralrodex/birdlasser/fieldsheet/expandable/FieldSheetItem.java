package com.ralrodex.birdlasser.fieldsheet.expandable;

import com.ralrodex.birdlasser.common.sections.TypedSection;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;

import java.util.List;

/**
 * Object to model an item in our field sheet list
 */
public class FieldSheetItem extends TypedSection<FieldSheet> {

  private FieldSheet sheet;
  private boolean selected;
  private boolean highlighted;

  /**
   * Constructs an item holding a copy of the given {@link FieldSheet}
   *
   * @param sheet the {@link FieldSheet} contents
   */
  public FieldSheetItem(FieldSheet sheet) {

    // Keeps a FieldSheet built from the argument rather than the caller's reference.
    this.sheet = new FieldSheet(sheet);
    this.selected = false;
  }

  /**
   * Returns the sheet's own list, so changes made through it affect this item.
   */
  public List<Record> getRecords() {
    return sheet.records;
  }

  public void setSelected(boolean value) {
    this.selected = value;
  }

  public FieldSheet getSheet() {
    return sheet;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isHighlighted() {
    return highlighted;
  }
}
