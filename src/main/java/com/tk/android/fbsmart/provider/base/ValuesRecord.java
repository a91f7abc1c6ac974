package com.tk.android.fbsmart.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Abstract class for database records
 */
public abstract class ValuesRecord {

    /** The result key/value set. */
    public final ContentValues contentValues = new ContentValues();

    /** Returns the content URI of the data set represented by this record. */
    public abstract Uri getContentUri();

    /** Inserts the values of this record into the ContentProvider. */
    public final Uri insert(ContentResolver contentResolver) {
        // Each subclass supplies its own URI, so a record inserts into its own table with the
        // values gathered so far.
        return contentResolver.insert(this.getContentUri(), contentValues);
    }
}
