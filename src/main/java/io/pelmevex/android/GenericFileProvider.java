/*
 * Subclasses FileProvider without adding any behavior of its own.
 */
package io.pelmevex.android;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
