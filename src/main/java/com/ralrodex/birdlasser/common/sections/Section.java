/*
 * Empty base type for the entries that SectionAdapter.getSection returns.
 */
package com.ralrodex.birdlasser.common.sections;

public class Section
{

}
