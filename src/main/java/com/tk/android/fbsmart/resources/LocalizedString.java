package com.tk.android.fbsmart.resources;

import android.content.Context;

/**
 * A localized String with an associated index.
 */
public final class LocalizedString {
  
  public String text;
  public int index;
  
  /**
   * The string is resolved once here, so later locale changes are not reflected in text.
   */
  public LocalizedString(Context context, int resId, int index) {
    text = context.getString(resId);
    this.index = index;
  }

}
