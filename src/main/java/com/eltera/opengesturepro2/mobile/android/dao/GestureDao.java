/*
 * Stores drawn gestures in the gestures table, with their strokes serialized as a coordinates
 * blob, and links them to actions through actions.gesture_id. Readers return either single
 * gestures or rows joined across gestures, actions and action_data, so that each gesture carries
 * its action. loadGestures rebuilds an Android GestureStore from the user gestures and names each
 * entry by its gesture id, which lets a recognized entry be traced back to its row. delete removes
 * dependent action_data and actions rows before the gesture itself. getInstance must be called
 * first, since it opens the database that every method reads from a static field.
 */
package com.eltera.opengesturepro2.mobile.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.Gesture;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;

import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;
import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GestureDao {

  public static final String TABLE = "gestures";
  public static final String NAME = "name";
  public static final String COORDINATES = "coordinates";
  public static final String IS_TEXTUAL = "is_textual";
  public static final String IS_VISUAL = "is_visual";
  public static final String TYPE = "type";
  public static final String ID = "id";
  /**
   * Values for the type column; create stores TYPE_USER when a gesture has no type.
   */
  public static final String TYPE_USER = "U";
  public static final String TYPE_MASTER = "M";
  private static GestureDao sInstance;
  private static SQLiteDatabase sDb;
  /**
   * Cursor of the current query; every reader assigns it, and getGestures hands it to the caller
   * when isObject is false.
   */
  private android.database.Cursor mCursor;

  private GestureDao() {
  }

  public static GestureDao getInstance(Context c) {
    if (sInstance == null) {
      sInstance = new GestureDao();
      DatabaseHelper dbImp = DatabaseHelper.getInstance(c);
      sDb = dbImp.getWritableDatabase();
    }
    return sInstance;
  }

  /**
   * Returns the new row id, or -1 from SQLiteDatabase.insert if the row was not written.
   */
  public long create(OgGesture ogGesture) throws Exception {
    ContentValues values = new ContentValues();

    if (ogGesture.getType() == null) {
      values.put(TYPE, TYPE_USER);
    } else {
      values.put(TYPE, ogGesture.getType());
    }

    values.put(NAME, ogGesture.getName());

    values.put(IS_TEXTUAL, ogGesture.getIsTextual());

    values.put(IS_VISUAL, ogGesture.getIsVisual());

    // The stroke list is stored as one blob built by OgGesture.serializeCoords.
    values.put(COORDINATES, OgGesture.serializeCoords(ogGesture.getCoordinates()));

    return sDb.insert(TABLE, null, values);
  }

  /**
   * Matched by id; the type is written as it stands, null included.
   */
  public void update(OgGesture ogGesture) throws Exception {
    ContentValues values = new ContentValues();

    values.put(NAME, ogGesture.getName());
    values.put(IS_TEXTUAL, ogGesture.getIsTextual());
    values.put(IS_VISUAL, ogGesture.getIsVisual());
    values.put(TYPE, ogGesture.getType());
    values.put(COORDINATES, OgGesture.serializeCoords(ogGesture.getCoordinates()));

    sDb.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(ogGesture.getId())});
  }

  /**
   * Deletes in dependency order: action_data rows of every action on the gesture, then those
   * actions, then the gesture.
   */
  public void delete(int id) throws SQLException {
    sDb.delete("action_data", "action_id in ( select id from actions where gesture_id = " + id + ")", null);
    sDb.delete("actions", "gesture_id = ?", new String[]{String.valueOf(id)});
    sDb.delete("gestures", "id = ?", new String[]{String.valueOf(id)});
  }

  public void deleteUnUsedGestures() throws SQLException {
    // Removes gestures that no action points to; under SQL NOT IN rules, a NULL gesture_id in any
    // actions row makes the condition match nothing.
    sDb.delete("gestures", "id not in ( select gesture_id from actions)", null);
  }

  // Returns the open cursor when isObject is false, otherwise a list or a set of gestures.
  public Object getGestures(boolean isObject, String type, boolean isList) throws Exception {
    Object object = null;

    StringBuffer sqlQuery = new StringBuffer();

    // gestures.id is selected both as id and as _id, actions.id as action_id, and the action type
    // as action_type, so the plain id and type columns refer to the gesture.
    sqlQuery.append("SELECT ").append(TABLE).append(".").append(ID).append(", ")
        .append(TABLE).append(".").append(ID).append(" as _id").append(", ")
        .append(NAME).append(",").append(IS_TEXTUAL).append(", ").append(IS_VISUAL)
        .append(", ").append(TABLE).append(".").append(TYPE)
        .append(",").append(COORDINATES).append(",").append(ActionDao.TABLE).append(".")
        .append(ID).append(" as action_id , ").append(ActionDao.IMAGE_ID)
        .append(", ").append(ActionDao.APP_NAME).append(", ").append(ActionDao.CLASS)
        .append(", ").append(ActionDao.PACKAGE).append(", ").append(ActionDao.DATA)
        .append(", ").append(ActionDao.ACTION).append(", ").append(ActionDao.APP_NAME)
        .append(", ").append(ActionDao.CLASS).append(", ").append(ActionDao.PACKAGE)
        .append(", ").append(ActionDao.ACTION).append(", ").append(ActionDao.DATA)
        .append(", ").append(ActionDao.TABLE).append(".").append(ActionDao.TYPE).append(" as action_type")
        .append(", ").append(ActionDao.IMAGE_ID).append(", ").append(ActionDao.GESTURE_ID)
        .append(", ").append(ActionDao.INTENT).append(", ").append(ActionDao.INTENT_DATA);

    // Inner joins keep only gestures that have an action with an action_data row; the gesture type
    // filters the rows, which are sorted by app name ignoring case.
    sqlQuery.append(" FROM ").append(TABLE).append(" JOIN ").append(ActionDao.TABLE)
        .append(" ON ").append(ActionDao.GESTURE_ID).append(" = ").append(TABLE).append(".").append(ID)
        .append(" JOIN ").append(ActionDao.TABLE_ACTION_DATA).append(" ON ").append(ActionDao.TABLE_ACTION_DATA)
        .append(".").append(ActionDao.ACTION_ID).append(" = ").append(ActionDao.TABLE).append(".").append(ID)
        .append(" WHERE ").append(TABLE).append(".").append(TYPE).append(" = ?")
        .append(" ORDER BY ")
        .append("upper(").append(ActionDao.APP_NAME).append(") ASC");

    mCursor = sDb.rawQuery(sqlQuery.toString(), new String[]{String.valueOf(type)});

    if (isObject) {
      ArrayList<OgGesture> gesturesList = null;
      Set<OgGesture> gesturesSet = null;
      if (mCursor.moveToFirst()) {

        if (isList) {
          gesturesList = new ArrayList<OgGesture>();
        } else {
          gesturesSet = new HashSet<OgGesture>();
        }

        for (int i = 0; i < mCursor.getCount(); i++) {
          mCursor.moveToPosition(i);
          OgGesture gesture = new OgGesture();
          gesture.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
          gesture.setIsTextual(mCursor.getInt(mCursor.getColumnIndex(IS_TEXTUAL)));
          gesture.setIsVisual(mCursor.getInt(mCursor.getColumnIndex(IS_VISUAL)));
          // The action's type column is labelled action_type, so "type" is the gesture's own.
          gesture.setType(mCursor.getString(mCursor.getColumnIndex(ActionDao.TYPE)));
          gesture.setCoordinates(OgGesture.deserializeCoords(mCursor.getBlob(mCursor.getColumnIndex(COORDINATES))));
          gesture.setName(mCursor.getString(mCursor.getColumnIndex(NAME)));

          // An action is attached only when the row's gesture_id is not 0.
          if (mCursor.getInt(mCursor.getColumnIndex(ActionDao.GESTURE_ID)) != 0) {
            Action action = new Action();
            action.set_action(mCursor.getString(mCursor.getColumnIndex(ActionDao.ACTION)));
            action.set_package(mCursor.getString(mCursor.getColumnIndex(ActionDao.PACKAGE)));
            action.set_class(mCursor.getString(mCursor.getColumnIndex(ActionDao.CLASS)));
            action.setAppName(mCursor.getString(mCursor.getColumnIndex(ActionDao.APP_NAME)));
            action.setData(mCursor.getString(mCursor.getColumnIndex(ActionDao.DATA)));
            // action_id is the alias of actions.id, so setId and setAction_id both receive the
            // action row id.
            action.setId(mCursor.getInt(mCursor.getColumnIndex(ActionDao.ACTION_ID)));
            action.setImageId(mCursor.getInt(mCursor.getColumnIndex(ActionDao.IMAGE_ID)));
            action.setIntent(mCursor.getString(mCursor.getColumnIndex(ActionDao.INTENT)));
            action.setIntentData(Action.deserializeIntentData(mCursor.getBlob(mCursor.getColumnIndex(ActionDao.INTENT_DATA))));
            action.setAction_id(mCursor.getInt(mCursor.getColumnIndex(ActionDao.ACTION_ID)));
            gesture.setAction(action);
          }
          if (isList) {
            gesturesList.add(gesture);
          } else {
            gesturesSet.add(gesture);
          }
        }
      }
      // When the query returned no rows, the result is null, not an empty collection.
      object = isList ? gesturesList : gesturesSet;
      mCursor.close();
    } else {
      // The caller owns this open cursor and must close it.
      object = mCursor;
    }
    return object;
  }

  /**
   * Reads the gestures table alone, so no action is attached; null when the id is not found.
   */
  public OgGesture getGestureById(int id) throws Exception {
    OgGesture gesture = null;

    mCursor = sDb.query(TABLE, null, ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);

    if (mCursor.moveToFirst()) {
      gesture = new OgGesture();
      gesture.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
      gesture.setName(mCursor.getString(mCursor.getColumnIndex(NAME)));
      gesture.setIsTextual(mCursor.getInt(mCursor.getColumnIndex(IS_TEXTUAL)));
      gesture.setIsVisual(mCursor.getInt(mCursor.getColumnIndex(IS_VISUAL)));
      gesture.setType(mCursor.getString(mCursor.getColumnIndex(TYPE)));
      gesture.setCoordinates(OgGesture.deserializeCoords(mCursor.getBlob(mCursor.getColumnIndex(COORDINATES))));
    }

    mCursor.close();
    return gesture;
  }

  /**
   * No join here, so gestures without an action are included; returns null when the type has no
   * rows.
   */
  public Set<OgGesture> getGestures(String type) throws Exception {
    Set<OgGesture> gesturesList = null;

    mCursor = sDb.query(TABLE, null, TYPE + " = ?", new String[]{String.valueOf(type)}, null, null, null);

    if (mCursor.moveToFirst()) {
      gesturesList = new HashSet<OgGesture>();

      for (int i = 0; i < mCursor.getCount(); i++) {
        mCursor.moveToPosition(i);
        OgGesture gesture = new OgGesture();
        gesture.setId(mCursor.getInt(mCursor.getColumnIndex(ID)));
        gesture.setName(mCursor.getString(mCursor.getColumnIndex(NAME)));
        gesture.setIsTextual(mCursor.getInt(mCursor.getColumnIndex(IS_TEXTUAL)));
        gesture.setIsVisual(mCursor.getInt(mCursor.getColumnIndex(IS_VISUAL)));
        gesture.setType(mCursor.getString(mCursor.getColumnIndex(TYPE)));
        gesture.setCoordinates(OgGesture.deserializeCoords(mCursor.getBlob(mCursor.getColumnIndex(COORDINATES))));
        gesturesList.add(gesture);
      }
    }

    mCursor.close();
    return gesturesList;
  }

  /**
   * If the referenced store has been collected, a new one is made, so callers must keep the
   * returned reference. SEQUENCE_INVARIANT makes recognition ignore stroke order.
   */
  public WeakReference<GestureStore> loadGestures(WeakReference<GestureStore> r) throws Exception {
    if (r.get() == null) {
      r = new WeakReference<GestureStore>(new GestureStore());
    }
    GestureStore store = r.get();
    store.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
    loadGestures(store);
    return r;
  }

  public GestureStore loadGestures(GestureStore store) throws Exception {

    // Clears every entry first so repeated loads do not add duplicates; the copy lets entries be
    // removed while looping.
    for (String entry : new ArrayList<String>(store.getGestureEntries())) {
      store.removeEntry(entry);
    }

    // Only user gestures are loaded; with none, the store is returned empty.
    Set<OgGesture> gestures = getGestures(TYPE_USER);
    if (gestures == null) {
      return store;
    }

      for (OgGesture g:gestures)
      {
        ArrayList<float[]> strokes = g.getCoordinates();
        Gesture gesture = new Gesture();
        int strokeCount = strokes.size();
        for (int i = 0; i < strokeCount; ++i) {
          float[] points = strokes.get(i);
          // Each float[] holds one stroke and becomes a GestureStroke through OgGesture.getStroke.
          GestureStroke gestureStroke = OgGesture.getStroke(points);
          gesture.addStroke(gestureStroke);
        }
        // The entry name is the gesture id as text, for example id 12 gives "12", so a prediction
        // name maps back to the gestures row.
        store.addGesture(String.valueOf(g.getId()), gesture);
      }

    return store;
  }
}
