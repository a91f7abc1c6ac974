/*
 * Creates and opens the app's SQLite file tkfb.db at schema version 3 through one shared
 * SQLiteOpenHelper. onCreate builds the device, powermeterreading, temperaturereading and widget
 * tables with their indexes, onOpen turns on foreign key enforcement, and onUpgrade hands version
 * changes to DatabaseSchema.migrate. The DatabaseSchema hooks bracket creation and run after each
 * open.
 */
package com.tk.android.fbsmart.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class DatabaseOpenHelper extends SQLiteOpenHelper{

  private static final String tag = DatabaseOpenHelper.class.getSimpleName();
  private static DatabaseOpenHelper instance;
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
   * next open; migrate acts only on 2 to 3, and other version pairs pass through it unchanged.
   */
  static final int DATABASE_VERSION = 3;
  private final DatabaseSchema schema;
  private final Context context;

  /**
   * The error handler parameter exists only from API 11, hence the annotation; getInstance calls
   * this form only on such devices.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private DatabaseOpenHelper(Context context, DatabaseErrorHandler errorHandler){
    super(context, "tkfb.db", null, DATABASE_VERSION, errorHandler);
    this.context = context;
    this.schema = new DatabaseSchema();
  }

  private DatabaseOpenHelper(Context context){
    super(context, "tkfb.db", null, DATABASE_VERSION);
    this.context = context;
    this.schema = new DatabaseSchema();
  }

  /**
   * Builds the helper on the first call and returns the same one afterwards, so every caller
   * shares one helper and its open database; it keeps the application context so the helper holds
   * no activity or service passed in as ctx.
   */
  public static DatabaseOpenHelper getInstance(Context ctx) {
    if(instance == null){
      Context app = ctx.getApplicationContext();
      instance = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 
                 new DatabaseOpenHelper(app) : new DatabaseOpenHelper(app, new DefaultDatabaseErrorHandler()); 
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db){
    schema.beforeCreate();
    
    // Runs only when tkfb.db doesn't exist yet; SQLiteOpenHelper wraps onCreate in a transaction,
    // so a failing statement leaves no half-built schema.
    db.execSQL("CREATE TABLE IF NOT EXISTS device ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
               + "identifier TEXT NOT NULL, fb_id TEXT NOT NULL, functionbitmask TEXT NOT NULL, "
               + "fwversion TEXT NOT NULL, manufacturer TEXT NOT NULL, productname TEXT NOT NULL, "
               + "present INTEGER NOT NULL, name TEXT NOT NULL, state INTEGER, lock INTEGER, "
               + "mode TEXT  );");
    // CREATE INDEX without IF NOT EXISTS only works because onCreate runs on an empty database.
    db.execSQL("CREATE INDEX IDX_DEVICE_IDENTIFIER  ON device ( identifier );");
    
    db.execSQL("CREATE TABLE IF NOT EXISTS powermeterreading ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
               + "identifier TEXT NOT NULL, power INTEGER DEFAULT 0, energy INTEGER DEFAULT 0, "
               + "timestamp INTEGER NOT NULL  );");
    db.execSQL("CREATE INDEX IDX_POWERMETERREADING_IDENTIFIER  ON powermeterreading ( identifier );");
    db.execSQL("CREATE INDEX IDX_POWERMETERREADING_TIMESTAMP  ON powermeterreading ( timestamp );");
    
    db.execSQL("CREATE TABLE IF NOT EXISTS temperaturereading ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier TEXT NOT NULL, temperature_current INTEGER DEFAULT 0, "
                + "temperature_target INTEGER DEFAULT 0, temperature_offset INTEGER DEFAULT 0, "
                + "timestamp INTEGER NOT NULL  );") ;
    db.execSQL("CREATE INDEX IDX_TEMPERATUREREADING_IDENTIFIER  ON temperaturereading ( identifier );");
    db.execSQL("CREATE INDEX IDX_TEMPERATUREREADING_TIMESTAMP  ON temperaturereading ( timestamp );");
    
    db.execSQL("CREATE TABLE IF NOT EXISTS widget ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
               + "widget_id INTEGER NOT NULL, identifier TEXT NOT NULL, "
               + "widget_type INTEGER NOT NULL, widget_name TEXT, option_layout_type INTEGER NOT NULL, "
               + "option_show_current_temp INTEGER DEFAULT 1, option_show_target_temp INTEGER DEFAULT 1, "
               + "option_show_update_timestamp INTEGER DEFAULT 1, string1 TEXT, string2 TEXT, string3 TEXT, "
               + "int1 INTEGER, int2 INTEGER, int3 INTEGER, bool1 INTEGER, bool2 INTEGER, bool3 INTEGER  );");
    db.execSQL("CREATE INDEX IDX_WIDGET_WIDGET_ID  ON widget ( widget_id );");
    db.execSQL("CREATE INDEX IDX_WIDGET_IDENTIFIER  ON widget ( identifier );");
    
    schema.afterCreate();
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);

    if (!db.isReadOnly()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        db.execSQL("PRAGMA foreign_keys=ON;");
      } else {
        db.setForeignKeyConstraintsEnabled(true);
      }
    }

    schema.afterOpen();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    schema.migrate(context, db, oldVersion, newVersion);
  }
}
