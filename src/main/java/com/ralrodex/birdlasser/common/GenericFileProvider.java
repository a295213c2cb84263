/*
 * A second FileProvider subclass with no added code; all of its behaviour comes from the support
 * library.
 */
package com.ralrodex.birdlasser.common;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
