/*
 * Exposes the four database tables through a content provider built on BaseContentProvider. A
 * static UriMatcher maps each table path and its numeric-id form to a code; buildQueryParams turns
 * that code into table and id column names and folds any id from the URI into the selection, while
 * getType reports the MIME type. The open helper is the DatabaseOpenHelper singleton, and the
 * insert, query, update, delete and bulkInsert overrides pass straight to the base class.
 */
package com.tk.android.fbsmart.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tk.android.fbsmart.provider.base.BaseContentProvider;

public class TKFBSQLProvider extends BaseContentProvider {

  private static final String tag = TKFBSQLProvider.class.getSimpleName();

  /**
   * Codes come in pairs per table, even for the whole collection and odd for a single row; both
   * codes of a pair resolve to the same table in buildQueryParams.
   */
  private static final int DEVICE = 0;
  private static final int DEVICE_ID = 1;
  private static final int POWERMETER_READING = 2;
  private static final int POWERMETER_READING_ID = 3;
  private static final int TEMPERATURE_READING = 4;
  private static final int TEMPERATURE_READING_ID = 5;
  private static final int WIDGET = 6;
  private static final int WIDGET_ID = 7;


  private static final UriMatcher uriMatcher;
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "device", DEVICE);
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "device/#", DEVICE_ID);
    
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "powermeterreading", POWERMETER_READING);
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "powermeterreading/#", POWERMETER_READING_ID);
    
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "temperaturereading", TEMPERATURE_READING);
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "temperaturereading/#", TEMPERATURE_READING_ID);
    
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "widget", WIDGET);
    uriMatcher.addURI("com.tk.android.fbsmart.provider", "widget/#", WIDGET_ID);
  }

  @Override
  protected final SQLiteOpenHelper createOpenHelper() {
    // Returns the shared singleton, so this provider and every other caller of
    // DatabaseOpenHelper.getInstance work on one helper.
    return DatabaseOpenHelper.getInstance(getContext());
  }

  @Override
  protected final QueryParams buildQueryParams(Uri uri, String selection) {
    QueryParams res = new QueryParams();
    String id = null;
    int matchedID = uriMatcher.match(uri);
    switch (matchedID) {
      case DEVICE:
      case DEVICE_ID:
        res.table = "device";
        res.idColumn = "_id";
        res.tables = "device";
        res.qualifiedIdColumn = "device._id";
        break;
      case POWERMETER_READING:
      case POWERMETER_READING_ID:
        res.table = "powermeterreading";
        res.idColumn = "_id";
        res.tables = "powermeterreading";
        res.qualifiedIdColumn = "powermeterreading._id";
        break;
      case TEMPERATURE_READING:
      case TEMPERATURE_READING_ID:
        res.table = "temperaturereading";
        res.idColumn = "_id";
        res.tables = "temperaturereading";
        res.qualifiedIdColumn = "temperaturereading._id";
        break;
      case WIDGET:
      case WIDGET_ID:
        res.table = "widget";
        res.idColumn = "_id";
        res.tables = "widget";
        res.qualifiedIdColumn = "widget._id";
        break;
      default:
        throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
    }

    // Only the id forms take the last path segment, which the matcher has already limited to
    // digits.
    switch (matchedID) {
      case DEVICE_ID:
      case POWERMETER_READING_ID:
      case TEMPERATURE_READING_ID:
      case WIDGET_ID:
        id = uri.getLastPathSegment();
    }
    // The caller's selection is wrapped in parentheses so that an OR inside it can't widen the
    // match beyond the id: device/7 with "present=1 or name='x'" gives "device._id=7 and
    // (present=1 or name='x')". Without an id, the selection passes through unchanged, null
    // included.
    if (id != null) {
      if (selection != null) {
        res.selection = res.table + "." + res.idColumn + "=" + id + " and (" + selection + ")";
      } else {
        res.selection = res.table + "." + res.idColumn + "=" + id;
      }
    } else {
      res.selection = selection;
    }
    return res;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    return super.bulkInsert(uri, values);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return super.delete(uri, selection, selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    String type = null;
    switch(uriMatcher.match(uri)){
      case DEVICE:
        type = "vnd.android.cursor.dir/device";
        break;
      case DEVICE_ID:
        type = "vnd.android.cursor.item/device";
        break;
      case POWERMETER_READING:
        type = "vnd.android.cursor.dir/powermeterreading";
        break;
      case POWERMETER_READING_ID:
        type = "vnd.android.cursor.item/powermeterreading";
        break;
      case TEMPERATURE_READING:
        type = "vnd.android.cursor.dir/temperaturereading";
        break;
      case TEMPERATURE_READING_ID:
        type = "vnd.android.cursor.item/temperaturereading";
        break;
      case WIDGET:
        type = "vnd.android.cursor.dir/widget";
        break;
      case WIDGET_ID:
        type = "vnd.android.cursor.item/widget";
        break;
    }
    return type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return super.insert(uri, values);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return super.update(uri, values, selection, selectionArgs);
  }
}
