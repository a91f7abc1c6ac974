/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.tk.android.fbsmart.resources;

public final class WidgetStrings {

}
