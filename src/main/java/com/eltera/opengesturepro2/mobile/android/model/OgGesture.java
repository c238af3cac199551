/*
 * Holds one stored gesture: its name, type, two int flags, linked Action and stroke coordinates.
 * It also supplies static helpers that Action uses as well. serializeObject and deserializeObject
 * turn objects into bytes and back through Java object serialization, which is how coordinates and
 * intent extras become byte arrays. getStroke rebuilds an Android GestureStroke from one
 * coordinate array, and Action uses it to draw gesture pictures. isValidityExpire compares a
 * formatted date string with the current time.
 */
package com.eltera.opengesturepro2.mobile.android.model;

import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OgGesture {
    int id;
    private Action action;
    String name;
    String type;
    /**
     * One float[] per stroke, laid out as x0, y0, x1, y1 and so on.
     */
    ArrayList<float[]> coordinates;
    int isTextual;
    int isVisual;

    public Action getAction() {
        return action;
    }

    public void setAction(Action _action) {
        action = _action;
    }

    public String getName() {
        return name;
    }

    public void setName(String gesture_name) {
        this.name = gesture_name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<float[]> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<float[]> coords) {
        this.coordinates = coords;
    }

    public int getId() {
        return id;
    }

    public void setId(int _id) {
        id = _id;
    }

    public int getIsTextual() {
        return isTextual;
    }

    public void setIsTextual(int isTextual) {
        this.isTextual = isTextual;
    }

    public int getIsVisual() {
        return isVisual;
    }

    public void setIsVisual(int isVisual) {
        this.isVisual = isVisual;
    }

    @Override
    public int hashCode() {
        // The hash is the id alone, so gestures with equal ids always hash alike.
        return id;
    }

    /**
     * Transform ArrayList<float[]> of co-ordinates to byte[]
     */
    public static byte[] serializeCoords(ArrayList<float[]> coords)
            throws Exception {
        // The float arrays inside are serialized as they are. Each array holds alternating x and y
        // values, as getStroke expects.
        byte[] bytes = serializeObject(coords);
        return bytes;

    }

    /**
     * Transform byte[] to ArrayList<float[]> of co-ordinates
     */
    @SuppressWarnings({"unchecked"})
    public static ArrayList<float[]> deserializeCoords(byte[] byteArray)
            throws Exception {
        // The cast checks only for ArrayList. The element type float[] is not verified until an
        // element is used.
        ArrayList<float[]> coords = (ArrayList<float[]>) deserializeObject(byteArray);
        return coords;

    }

    /**
     * Check whether the given date is still in the future
     */
    public static boolean isValidityExpire(String strDate) {
        // Returns true only while the current time is before the parsed time. A string that cannot
        // be parsed prints its stack trace and returns false. The pattern reads the hour with hh,
        // which runs from 1 to 12.
        boolean flag = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            Date expiry_date = sdf.parse(strDate);
            Date current_date = new Date();
            if (current_date.getTime() < expiry_date.getTime())
                flag = true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Transform Object to byte[]
     */
    public static byte[] serializeObject(Object obj) throws Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = new ObjectOutputStream(bOut);
        // A null object gives null, which deserializeObject turns back into null.
        if (obj != null) {
            objOut.writeObject(obj);
            objOut.close();
        }
        // The stream has been closed at this point, so toByteArray holds the complete serialized
        // object.
        return obj == null ? null : bOut.toByteArray();
    }

    /**
     * Transform byte[] to Object
     */
    public static Object deserializeObject(byte[] byte_array) throws Exception {
        Object obj = null;
        // Null bytes give null, which matches what serializeObject produces for a null object.
        if (byte_array != null) {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                    byte_array));
            obj = in.readObject();
        }
        return obj;

    }

    /**
     * Create GestureStrokes from float of coordinates
     */
    public static GestureStroke getStroke(float[] coords) throws IOException {
        // Every point gets a timestamp one millisecond after the one before, counted from the
        // current uptime, so the points keep their order.
        long now = SystemClock.uptimeMillis();
        int count = coords.length;
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>(count);
        // Steps over x,y pairs, so the array length must be even. For example, {10,20,30,40} gives
        // the points (10,20) and (30,40).
        for (int i = 0; i < count; i += 2) {
            points.add(new GesturePoint(coords[i], coords[i + 1], now++));
        }
        return new GestureStroke(points);
    }
}
