/*
 * Holds a copy of an atlas card as one card row, with flags the adapter reads to decide whether
 * record rows follow it and which arrow to show.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import com.ralrodex.birdlasser.common.sections.TypedSection;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;

import java.util.List;

public class CardSection extends TypedSection<AtlasSeabirdsCard> {

    private AtlasSeabirdsCard card;
    private boolean loaded;
    private boolean expanded;

    public CardSection(final AtlasSeabirdsCard card) {
        super();
        // Keeps its own card object from the copy constructor, which the adapter's findSection
        // matches by equals.
        this.card = new AtlasSeabirdsCard(card);
        expanded = false;
    }

    /**
     * Returns the card's own records list, which may be null; the adapter checks for that before
     * inserting rows.
     */
    public List<?> getRecords() {
        return card.records;
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public AtlasSeabirdsCard getCard() {
        return card;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
