/*
 * Holds one saved speed history record: speeds, distance, time, altitude, degrees and calories,
 * mostly kept as strings exactly as stored. A record is built from a JSON string with opt lookups
 * or rebuilt from a Parcel, and setters let callers change any field afterwards. writeToParcel and
 * the Parcel constructor share one field order. Records compare newest first by their parsed start
 * date, and equality depends on id only.
 */
package com.ixdavio.objects;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Objeto para almacenar historial velocimetro
public class HistorySpeedometer implements Parcelable, Comparable<HistorySpeedometer>{
    /**
     * The only field equals compares, so calling setId changes which records count as equal.
     */
    private int id;
    private String date;
    /**
     * Both type fields are read as ints, and a missing or non-numeric key gives 0.
     */
    private int typeTransport;
    private int typeSpeed;
    /**
     * Both speeds are copied as strings, with no numeric parsing, so "" means the key was absent.
     */
    private String speedMax, speedAverage;
    private String distance;
    private String time;
    private LatLng initCoordinates;
    private String strCoordinates;
    private String altitude;
    private String degrees;
    /**
     * Both list fields hold the raw JSON string values and are not split or parsed here.
     */
    private String altitudeList;
    private String speedList;
    private String uuid;
    private String calories;

    /**
     * If data is not valid JSON, the trace is printed and every field except id and uuid stays at
     * its default. Unlike the trip history record, city values are not rewritten first.
     */
    public HistorySpeedometer(int id, String data, String uuid) {
        this.id = id;
        this.uuid = uuid;
        try {
            JSONObject jObject = new JSONObject(data);
            date = jObject.optString("initDate");
            typeTransport = jObject.optInt("typeTransport");
            typeSpeed = jObject.optInt("typeSpeed");
            speedAverage = jObject.optString("speedAverage");
            speedMax = jObject.optString("speedMax");
            time = jObject.optString("time");
            distance = jObject.optString("distance");
            // initCoordinates is read as [latitude, longitude]; a missing array or index gives NaN.
            JSONArray jCoords = jObject.optJSONArray("initCoordinates");
            // An empty array lets both optDouble calls run without a null check.
            if (jCoords == null) jCoords = new JSONArray();
            double lat = jCoords.optDouble(0);
            double lon = jCoords.optDouble(1);
            initCoordinates = new LatLng(lat,lon);
            strCoordinates = jObject.optString("coordinates");
            altitude = jObject.optString("altitude");
            degrees = jObject.optString("degrees");
            altitudeList = jObject.optString("altitudeList");
            speedList = jObject.optString("speedList");
            calories = jObject.optString("calories");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors writeToParcel field by field. Here uuid comes right after strCoordinates, so any
     * change to one method's order must be repeated in the other.
     */
    protected HistorySpeedometer(Parcel in) {
        id = in.readInt();
        date = in.readString();
        typeTransport = in.readInt();
        typeSpeed = in.readInt();
        speedAverage = in.readString();
        speedMax = in.readString();
        distance = in.readString();
        time = in.readString();
        // Uses LatLng's class loader so the nested Parcelable can be unmarshalled.
        initCoordinates = in.readParcelable(LatLng.class.getClassLoader());
        strCoordinates = in.readString();
        uuid = in.readString();
        altitude = in.readString();
        degrees = in.readString();
        altitudeList = in.readString();
        speedList = in.readString();
        calories = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR so the framework can rebuild records and arrays from a
     * Parcel.
     */
    public static final Creator<HistorySpeedometer> CREATOR = new Creator<HistorySpeedometer>() {
        @Override
        public HistorySpeedometer createFromParcel(Parcel in) {
            return new HistorySpeedometer(in);
        }

        @Override
        public HistorySpeedometer[] newArray(int size) {
            return new HistorySpeedometer[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The value should use yyyyMMddHHmmss, because getDate and getDateText parse date in that
     * pattern.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getStrDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public LatLng getInitCoordinates() {
        return initCoordinates;
    }

    public void setInitCoordinates(LatLng initCoordinates) {
        this.initCoordinates = initCoordinates;
    }

    public String getStrCoordinates() {
        return strCoordinates;
    }

    public void setStrCoordinates(String strCoordinates) {
        this.strCoordinates = strCoordinates;
    }

    public String getAltitudeList() {
        return altitudeList;
    }

    public void setAltitudeList(String altitudeList) {
        this.altitudeList = altitudeList;
    }

    public String getSpeedList() {
        return speedList;
    }

    public void setSpeedList(String speedList) {
        this.speedList = speedList;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getSpeedMax() {
        return speedMax;
    }

    public void setSpeedMax(String speedMax) {
        this.speedMax = speedMax;
    }

    public String getSpeedAverage() {
        return speedAverage;
    }

    public void setSpeedAverage(String speedAverage) {
        this.speedAverage = speedAverage;
    }

    public int getTypeTransport() {
        return typeTransport;
    }

    public void setTypeTransport(int typeTransport) {
        this.typeTransport = typeTransport;
    }

    public String getDegrees() {
        return degrees;
    }

    public void setDegrees(String degrees) {
        this.degrees = degrees;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getUuid() {
        return uuid;
    }

    public int getTypeSpeed() {
        return typeSpeed;
    }

    public void setTypeSpeed(int typeSpeed) {
        this.typeSpeed = typeSpeed;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    /**
     * Same pattern handling as getDate. On failure it returns an empty string instead of a
     * fallback time, and a null date fails to parse as well.
     */
    public String getDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat textFormat = new SimpleDateFormat("dd/MM/yyyy, h:mm a");
        Date date = null;
        try {
            date = sdf.parse(getStrDate());
        } catch (Exception e) {
        }
        if (date != null) {
            return textFormat.format(date);
        } else {
            return "" ;
        }
    }

    /**
     * A date that fails to parse becomes the current time, which puts the record first in the
     * newest-first order.
     */
    public Date getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = sdf.parse(getStrDate());
        } catch (Exception e) {
            date = Calendar.getInstance().getTime();
        }
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads, and the flags are passed through to
     * the LatLng.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(date);
        parcel.writeInt(typeTransport);
        parcel.writeInt(typeSpeed);
        parcel.writeString(speedAverage);
        parcel.writeString(speedMax);
        parcel.writeString(distance);
        parcel.writeString(time);
        parcel.writeParcelable(initCoordinates, i);
        parcel.writeString(strCoordinates);
        parcel.writeString(uuid);
        parcel.writeString(altitude);
        parcel.writeString(degrees);
        parcel.writeString(altitudeList);
        parcel.writeString(speedList);
        parcel.writeString(calories);
    }

    /**
     * Compares ids only and ignores every other field.
     */
    @Override
    public boolean equals(Object obj) {
        return id == ((HistorySpeedometer)obj).getId();
    }

    /**
     * Reversed comparison sorts newest first, and each call parses both date strings again.
     */
    @Override
    public int compareTo(@NonNull HistorySpeedometer o) {
        return o.getDate().compareTo(getDate());
    }
}
