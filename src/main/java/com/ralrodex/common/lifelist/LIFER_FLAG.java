/*
 * Three constants, NOT_LIFER, REGIONAL_LIFER and BIRDLASSER_LIFER, with no fields or methods.
 */
package com.ralrodex.common.lifelist;

public enum LIFER_FLAG {
  NOT_LIFER,
  REGIONAL_LIFER,
  BIRDLASSER_LIFER
}
