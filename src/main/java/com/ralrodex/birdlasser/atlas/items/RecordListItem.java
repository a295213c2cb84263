/*
 * Wraps one Record as a section entry, together with the two positions given at construction.
 */
package com.ralrodex.birdlasser.atlas.items;

import com.ralrodex.birdlasser.common.sections.SectionHeader;
import com.ralrodex.common.record.Record;

public class RecordListItem extends SectionHeader<Record> {

    private Record record;
    private int parentPosition;
    private int position;

    public RecordListItem(Record object, int parentPosition, int position) {
        // Stores a Record constructed from the argument rather than the caller's reference.
        this.record = new Record(object);
        this.parentPosition = parentPosition;
        this.position = position;
    }

    /**
     * Returns the parent position given to the constructor, not an item count.
     */
    @Override
    public int getSize() {
        return parentPosition;
    }

    public int getPosition() {
        return position;
    }

    public Record getRecord() {
        return record;
    }

}
