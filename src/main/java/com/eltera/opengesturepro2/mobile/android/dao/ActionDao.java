/*
 * Stores gesture actions across two SQLite tables. A row in actions holds the app, component and
 * gesture link, and a row in action_data, keyed by action_id, holds the intent URI and the
 * serialized extras. create inserts the actions row first and uses its new id as the action_data
 * key, while delete and deleteActionByPackageName remove the action_data row before its actions
 * row. Readers join the two tables on action_id = id, except getActionByAppName and isActionExist,
 * which read actions alone. getInstance must be called before any other method, because it opens
 * the writable database that every method reads from a static field.
 */
package com.eltera.opengesturepro2.mobile.android.dao;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import java.util.HashMap;

public class ActionDao {

  /**
   * The actions table holds one row per action; TABLE_ACTION_DATA holds its intent details.
   */
  public static final String TABLE = "actions";
  public static final String TABLE_ACTION_DATA = "action_data";

  public static final String ID = "id";
  public static final String APP_NAME = "app_name";
  public static final String CLASS = "class";
  public static final String PACKAGE = "package";
  public static final String ACTION = "action";
  public static final String DATA = "data";
  public static final String IMAGE_ID = "image_id";
  public static final String GESTURE_ID = "gesture_id";
  public static final String TYPE = "type";
  public static final String INTENT = "intent";
  public static final String INTENT_DATA = "intent_data";
  /**
   * Column in action_data that holds the id of the owning actions row; joins and deletes match on
   * it.
   */
  public static final String ACTION_ID = "action_id";

  /**
   * Values for the type column; create stores TYPE_USER when an action has no type.
   */
  public static final String TYPE_MASTER = "M";
  public static final String TYPE_USER = "U";
  public static final String TYPE_DIALOG = "D";

  /**
   * Both set once, by the first getInstance call, and shared by all later callers.
   */
  private static ActionDao sInstance;
  private static SQLiteDatabase sDb;
  /**
   * Holds the cursor of the current single-row or existence query; each reader assigns it and
   * closes it before returning.
   */
  private android.database.Cursor mCursor;

  private ActionDao() {

  }

  /**
   * Only the first call uses c, to open the writable database through DatabaseHelper; later calls
   * return the same instance.
   */
  public static ActionDao getInstance(Context c) {
    if (sInstance == null) {
      sInstance = new ActionDao();
      DatabaseHelper dbImpl = DatabaseHelper.getInstance(c);
      sDb = dbImpl.getWritableDatabase();
    }
    return sInstance;
  }

  /**
   * Writes one actions row and one action_data row and returns the new actions id;
   * SQLiteDatabase.insert gives -1 when a row is not written, and that value is then also used as
   * the action_data key.
   */
  public int create(Action action) throws Exception {
    ContentValues values = new ContentValues();

    // A null type becomes TYPE_USER, so created rows always carry a type.
    if (action.getType() == null) {
      values.put(TYPE, TYPE_USER);
    } else {
      values.put(TYPE, action.getType());
    }

    values.put(APP_NAME, action.getAppName());
    values.put(CLASS, action.get_class());
    values.put(PACKAGE, action.get_package());
    values.put(ACTION, action.get_action());
    values.put(DATA, action.getData());
    values.put(GESTURE_ID, action.getGestureId());
    values.put(IMAGE_ID, action.getImageId());

    int id = (int) sDb.insert(TABLE, null, values);

    // The same ContentValues is reused for the second table, so it must be emptied first or the
    // actions columns would be sent to action_data.
    values.clear();

    values.put(ACTION_ID, id);
    values.put(INTENT, action.getIntent());

    // Without intent data the column is left out of this insert.
    if (action.getIntentData() != null) {
      values.put(INTENT_DATA, Action.serializeIntentData(action.getIntentData()));
    }

    sDb.insert(TABLE_ACTION_DATA, null, values);

    return id;
  }

  /**
   * Both tables are matched by action.getId(); unlike create, the type is written as it stands,
   * null included.
   */
  public void update(Action action) throws Exception {
    ContentValues values = new ContentValues();

    values.put(APP_NAME, action.getAppName());
    values.put(CLASS, action.get_class());
    values.put(PACKAGE, action.get_package());
    values.put(ACTION, action.get_action());
    values.put(DATA, action.getData());
    values.put(GESTURE_ID, action.getGestureId());
    values.put(IMAGE_ID, action.getImageId());
    values.put(TYPE, action.getType());

    sDb.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(action.getId())});

    values.clear();

    // ACTION_ID is not put here because the row is selected by it.
    values.put(INTENT, action.getIntent());

    // With no intent data the column is omitted, so the stored INTENT_DATA of the row is kept
    // unchanged.
    if (action.getIntentData() != null) {
      values.put(INTENT_DATA, Action.serializeIntentData(action.getIntentData()));
    }

    sDb.update(TABLE_ACTION_DATA, values, ACTION_ID + " = ?", new String[]{String.valueOf(action.getId())});
  }

  /**
   * Removes the action_data row first and then the actions row; gesture rows are not touched.
   */
  public void delete(int id) throws SQLException {
    sDb.delete(TABLE_ACTION_DATA, ACTION_ID + " = " + id, null);
    sDb.delete(TABLE, ID + " = ?", new String[]{String.valueOf(id)});
  }

  /**
   * Returns null when no row matches; because the join is inner, an actions row without an
   * action_data row is not found either. Only the actions columns are copied, so the intent fields
   * stay unset.
   */
  public Action getActionById(int id) throws SQLException {
    Action action = null;

    StringBuffer sqlQuery = new StringBuffer();

    sqlQuery.append("SELECT ").append(ID).append(", ").append(APP_NAME).append(", ")
        .append(CLASS).append(", ").append(PACKAGE).append(", ").append(ACTION)
        .append(", ").append(DATA).append(", ").append(TYPE).append(", ")
        .append(IMAGE_ID).append(", ").append(GESTURE_ID).append(", ")
        .append(INTENT).append(", ").append(INTENT_DATA);

    sqlQuery.append(" FROM ").append(TABLE).append(" JOIN ").append(TABLE_ACTION_DATA)
        .append(" ON ").append(ACTION_ID).append(" = ").append(ID);

    sqlQuery.append(" WHERE ").append(ID).append(" = ").append(id);

    mCursor = sDb.rawQuery(sqlQuery.toString(), null);

    if (mCursor.moveToFirst()) {
      action = new Action();
      action.set_action(mCursor.getString(mCursor.getColumnIndex(ACTION)));
      action.set_package(mCursor.getString(mCursor.getColumnIndex(PACKAGE)));
      action.set_class(mCursor.getString(mCursor.getColumnIndex(CLASS)));
      action.setAppName(mCursor.getString(mCursor.getColumnIndex(APP_NAME)));
      action.setData(mCursor.getString(mCursor.getColumnIndex(DATA)));
      action.setGestureId(mCursor.getInt(mCursor.getColumnIndex(GESTURE_ID)));
      action.setImageId(mCursor.getInt(mCursor.getColumnIndex(IMAGE_ID)));
      action.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
      action.setType(mCursor.getString(mCursor.getColumnIndex(TYPE)));
    }

    mCursor.close();
    return action;
  }

  /**
   * Returns the first joined row for the gesture, or null, which addApplication treats as a
   * gesture with no action. Unlike getActionById it also fills the intent URI, the deserialized
   * intent data and action_id.
   */
  public Action getActionByGestureId(int gestureId) throws Exception {
    Action action = null;

    StringBuffer sqlQuery = new StringBuffer();

    sqlQuery.append("SELECT ").append(ID).append(", ").append(APP_NAME).append(", ")
        .append(CLASS).append(", ").append(PACKAGE).append(", ").append(ACTION)
        .append(", ").append(DATA).append(", ").append(TYPE).append(", ")
        .append(IMAGE_ID).append(", ").append(GESTURE_ID).append(", ").append(ACTION_ID).append(", ")
        .append(INTENT).append(", ").append(INTENT_DATA);

    sqlQuery.append(" FROM ").append(TABLE).append(" JOIN ").append(TABLE_ACTION_DATA)
        .append(" ON ").append(ACTION_ID).append(" = ").append(ID);

    sqlQuery.append(" WHERE ").append(GESTURE_ID).append(" = ").append(gestureId);

    mCursor = sDb.rawQuery(sqlQuery.toString(), null);

    if (mCursor.moveToFirst()) {
      action = new Action();
      action.set_package(mCursor.getString(mCursor.getColumnIndex(PACKAGE)));
      action.set_action(mCursor.getString(mCursor.getColumnIndex(ACTION)));
      action.set_class(mCursor.getString(mCursor.getColumnIndex(CLASS)));
      action.setAppName(mCursor.getString(mCursor.getColumnIndex(APP_NAME)));
      action.setData(mCursor.getString(mCursor.getColumnIndex(DATA)));
      action.setGestureId(mCursor.getInt(mCursor.getColumnIndex(GESTURE_ID)));
      action.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
      action.setType(mCursor.getString(mCursor.getColumnIndex(TYPE)));
      action.setImageId(mCursor.getInt(mCursor.getColumnIndex(IMAGE_ID)));
      action.setIntent(mCursor.getString(mCursor.getColumnIndex(INTENT)));
      action.setIntentData(Action.deserializeIntentData(mCursor.getBlob(mCursor.getColumnIndex(INTENT_DATA))));
      action.setAction_id(mCursor.getInt(mCursor.getColumnIndex(ACTION_ID)));
    }

    mCursor.close();
    return action;
  }

  /**
   * Only the class name is matched; the type argument has no effect.
   */
  public boolean isActionExist(String type, String className) {
    boolean actionExist = false;

    // Only ID is fetched; one matching row is enough to return true.
    mCursor = sDb.query(TABLE, new String[]{ID}, CLASS + " = ?", new String[]{className}, null,
        null, null);

    if (mCursor.moveToFirst()) {
      actionExist = true;
    }

    mCursor.close();
    return actionExist;
  }

  /**
   * Returns an open cursor that the caller must close; no match gives an empty cursor, not null.
   * Rows are ordered by app name.
   */
  public Cursor getActionsByType(String type) throws SQLException {
    Cursor cursor = null;

    StringBuffer sqlQuery = new StringBuffer();

    // The id is selected a second time as _id, the column name Android cursor adapters require.
    sqlQuery.append("SELECT ").append(ID).append(" as _id, ").append(ID).append(", ")
        .append(APP_NAME).append(", ").append(CLASS).append(", ").append(PACKAGE).append(", ")
        .append(ACTION).append(", ").append(DATA).append(", ").append(TYPE).append(", ")
        .append(IMAGE_ID).append(", ").append(GESTURE_ID).append(", ").append(INTENT)
        .append(", ").append(INTENT_DATA);

    sqlQuery.append(" FROM ").append(TABLE).append(" JOIN ").append(TABLE_ACTION_DATA)
        .append(" ON ").append(ACTION_ID).append(" = ").append(ID);

    sqlQuery.append(" WHERE ").append(TYPE).append(" = ? ORDER BY ").append(APP_NAME);

    cursor = sDb.rawQuery(sqlQuery.toString(), new String[]{String.valueOf(type)});
    return cursor;
  }

  /**
   * Binds the activity chosen through data to gestureId, creating or updating the action; an id of
   * 0 means no action is stored yet. A failure is printed and thrown on to the caller.
   */
  public void addApplication(int gestureId, Context c, Intent data) throws Exception {
    try {
      // A gesture with no action yet gets a new one, which is created below.
      Action action = getActionByGestureId(gestureId);
      if (action == null) {
        action = new Action();
      }
      ComponentName component = data.getComponent();
      PackageManager pm = c.getPackageManager();
      // An unknown component makes PackageManager throw NameNotFoundException, which the catch
      // below prints and rethrows.
      ActivityInfo activityInfo = pm.getActivityInfo(component, 0);

      // A gesture id of 0 ends the call without writing anything.
      if (activityInfo == null || gestureId == 0) {
        return;
      }

      Bundle extras = data.getExtras();
      // a launch intent usually carries no extras, and then there is no intent data
      HashMap<String, ?> intentData = extras == null ? null : Action.BundleToHashMap(extras, c);
      // The application label, not the activity label, is stored as the app name.
      ApplicationInfo info = pm.getApplicationInfo(activityInfo.packageName, 0);

      action.setAppName(pm.getApplicationLabel(info).toString());
      action.set_class(component.getClassName());
      action.set_package(activityInfo.packageName);
      action.setGestureId(gestureId);
      action.setType(ActionDao.TYPE_USER);
      action.set_action(data.getAction());
      // The intent is stored as its URI, which opening the gesture parses back; the extras are
      // kept separately as serialized intent data.
      action.setIntent(data.toURI());
      action.setIntentData(intentData);

      // An action loaded for the gesture keeps its id, so its rows in both tables are updated in
      // place.
      if (action.getId() == 0) {
        create(action);
      } else {
        update(action);
      }
    } catch (OutOfMemoryError e) {
      System.exit(0);
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Removes every action for a package together with its action_data row and its gesture.
   */
  public void deleteActionByPackageName(String packageName) throws SQLException, NullPointerException {
    StringBuilder sqlQuery = new StringBuilder();

    sqlQuery.append("SELECT ").append(ID).append(",").append(GESTURE_ID)
        .append(" FROM ").append(ActionDao.TABLE).append(" WHERE ").append(PACKAGE)
        .append(" = ?");

    Cursor c = sDb.rawQuery(sqlQuery.toString(), new String[]{String.valueOf(packageName)});
    // For each matching action the action_data row, then its gesture row in GestureDao.TABLE, then
    // the actions row are deleted, using the ids read from this cursor.
    while (c.moveToNext()) {
      int id = c.getInt(c.getColumnIndex(ID));
      int gestureId = c.getInt(c.getColumnIndex(GESTURE_ID));

      sDb.delete(ActionDao.TABLE_ACTION_DATA, ActionDao.ACTION_ID + " = ?", new String[]{String.valueOf(id)});
      sDb.delete(GestureDao.TABLE, GestureDao.ID + " = ? ", new String[]{String.valueOf(gestureId)});
      sDb.delete(ActionDao.TABLE, ActionDao.ID + " =  ?", new String[]{String.valueOf(id)});
    }
    c.close();
  }

  /**
   * Reads actions alone, so the intent fields are left unset; if several rows share the name, only
   * the first is used, and null comes back when none match.
   */
  public Action getActionByAppName(String app_name) throws SQLException {
    Action action = null;

    mCursor = sDb.query(TABLE, null, APP_NAME + " = ?", new String[]{app_name}, null, null, null);

    if (mCursor.moveToFirst()) {
      action = new Action();
      action.set_action(mCursor.getString(mCursor.getColumnIndex(ACTION)));
      action.set_package(mCursor.getString(mCursor.getColumnIndex(PACKAGE)));
      action.set_class(mCursor.getString(mCursor.getColumnIndex(CLASS)));
      action.setAppName(mCursor.getString(mCursor.getColumnIndex(APP_NAME)));
      action.setData(mCursor.getString(mCursor.getColumnIndex(DATA)));
      action.setGestureId(mCursor.getInt(mCursor.getColumnIndex(GESTURE_ID)));
      action.setImageId(mCursor.getInt(mCursor.getColumnIndex(IMAGE_ID)));
      action.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
      action.setType(mCursor.getString(mCursor.getColumnIndex(TYPE)));
    }

    mCursor.close();
    return action;
  }
}
