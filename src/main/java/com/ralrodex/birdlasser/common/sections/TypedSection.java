/*
 * Adds only a type parameter to Section and declares no members.
 */
package com.ralrodex.birdlasser.common.sections;

public abstract class TypedSection<T> extends Section
{
}
