/*
 * Holds empty lifecycle hooks for DatabaseOpenHelper and the schema migration that it runs from
 * onUpgrade.
 */
package com.tk.android.fbsmart.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tk.android.fbsmart.service.RefreshService;

public class DatabaseSchema {

  private static final String tag = DatabaseSchema.class.getSimpleName();
  
  public static void beforeCreate(){
  }
  
  public static void afterCreate(){
  }
  
  public static void afterOpen(){
  }
  
  /**
   * Acts only on an upgrade from exactly 2 to 3; any other pair returns without changes. It drops
   * device, losing its rows, recreates it with the version 3 columns and index, creates
   * powermeterreading with its indexes, and then calls RefreshService.start with the given
   * context. The statements run inside the upgrade transaction that SQLiteOpenHelper opens, so a
   * failure rolls them back.
   */
  public static void migrate(Context context, SQLiteDatabase db, int oldVersion, int newVersion){
    if(oldVersion == 2 && newVersion == 3){
      db.execSQL("DROP TABLE device");

      db.execSQL("CREATE TABLE IF NOT EXISTS device ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "identifier TEXT NOT NULL, fb_id TEXT NOT NULL, functionbitmask TEXT NOT NULL, "
                    + "fwversion TEXT NOT NULL, manufacturer TEXT NOT NULL, productname TEXT NOT NULL, "
                    + "present INTEGER NOT NULL, name TEXT NOT NULL, state INTEGER, lock INTEGER, "
                    + "mode TEXT  );");
      db.execSQL("CREATE INDEX IDX_DEVICE_IDENTIFIER  ON device ( identifier );");

      db.execSQL("CREATE TABLE IF NOT EXISTS powermeterreading ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "identifier TEXT NOT NULL, power INTEGER DEFAULT 0, energy INTEGER DEFAULT 0, "
                    + "timestamp INTEGER NOT NULL  );");
      db.execSQL("CREATE INDEX IDX_POWERMETERREADING_IDENTIFIER  ON powermeterreading ( identifier );");
      db.execSQL("CREATE INDEX IDX_POWERMETERREADING_TIMESTAMP  ON powermeterreading ( timestamp );");
      
      RefreshService.start(context);
    }
  }

}
