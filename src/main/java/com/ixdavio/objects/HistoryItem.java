/*
 * Holds one saved trip history record, built either from a stored JSON string or rebuilt from a
 * Parcel when it is passed between Android components. The JSON constructor first rewrites wrapped
 * city values, then reads each field with opt lookups, so a missing key leaves an empty string,
 * zero or false. writeToParcel and the Parcel constructor must handle the fields in exactly the
 * same order. Items are equal by id alone, while compareTo orders them newest first by their
 * parsed start date.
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

//Objeto para almacenar historial taximetro
public class HistoryItem implements Parcelable, Comparable<HistoryItem> {
    /**
     * Caller-supplied identifier and the only field that equals and hashCode look at.
     */
    private int id;
    private String uuid,
            strDate;
    private int units;
    private String price;
    private String distance;
    private String strTime;
    private LatLng initCoord;
    /**
     * Raw "coords" value, kept as the unparsed string from the JSON.
     */
    private String strCoords;
    private boolean isAeropuerto = false,
            isTerminal = false;
    private boolean isNocturno = false,
            isPuerta;
    private boolean isAfternoon;
    private String city;

    /**
     * Only new JSONObject can throw here, because the opt calls never do. If data is not valid
     * JSON, the trace is printed and every field except id and uuid keeps its default: null
     * strings, 0, false and a null initCoord. A null data throws NullPointerException from
     * replace, which runs before the try.
     */
    public HistoryItem(int id, String data, String uuid) {
        this.id = id;
        this.uuid = uuid;

        // Values of the form "Optional("xxx")" have nested quotes and are not valid JSON, so
        // without this rewrite the whole object would fail to parse. Only the seven listed codes
        // are turned into the plain quoted code, which is then what city holds.
        data = data.replace("\"Optional(\"bog\")\"","\"bog\"")
                .replace("\"Optional(\"clo\")\"","\"clo\"")
                .replace("\"Optional(\"mde\")\"","\"mde\"")
                .replace("\"Optional(\"bue\")\"","\"bue\"")
                .replace("\"Optional(\"nyc\")\"","\"nyc\"")
                .replace("\"Optional(\"scl\")\"","\"scl\"")
                .replace("\"Optional(\"uio\")\"","\"uio\"");

        try {
            JSONObject jObject = new JSONObject(data);
            strDate = jObject.optString("initDate");
            units = jObject.optInt("units");
            price = jObject.optString("price");
            strTime = jObject.optString("time");
            distance = jObject.optString("distance");
            // initCoord is read as [latitude, longitude]; a missing array or index gives NaN.
            JSONArray jCoords = jObject.optJSONArray("initCoord");
            if (jCoords == null) jCoords = new JSONArray();
            double lat = jCoords.optDouble(0);
            double lon = jCoords.optDouble(1);
            // When the array is missing or short, NaN values reach LatLng here rather than a null
            // initCoord.
            initCoord = new LatLng(lat,lon);
            strCoords = jObject.optString("coords");
            isAeropuerto = jObject.optBoolean("isAeropuerto");
            isTerminal = jObject.optBoolean("isTerminal");
            isNocturno = jObject.optBoolean("isNocturno");
            isPuerta = jObject.optBoolean("isPuerta");
            isAfternoon = jObject.optBoolean("isAfternoon");
            city = jObject.optString("city");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, with uuid after the four flag bytes. Moving
     * a read on either side shifts every later field.
     */
    protected HistoryItem(Parcel in) {
        id = in.readInt();
        strDate = in.readString();
        units = in.readInt();
        price = in.readString();
        distance = in.readString();
        strTime = in.readString();
        // Uses LatLng's own class loader so the nested Parcelable can be unmarshalled.
        initCoord = in.readParcelable(LatLng.class.getClassLoader());
        strCoords = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        isAeropuerto = in.readByte() != 0;
        isTerminal = in.readByte() != 0;
        isNocturno = in.readByte() != 0;
        isPuerta = in.readByte() != 0;
        uuid = in.readString();
        isAfternoon = in.readByte() != 0;
        city = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR so the framework can rebuild items and arrays from a
     * Parcel.
     */
    public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getStrDate() {
        return strDate;
    }

    public int getUnits() {
        return units;
    }

    public String getPrice() {
        return price;
    }

    public String getDistance() {
        return distance;
    }

    public String getStrTime() {
        return strTime;
    }

    public LatLng getInitCoord() {
        return initCoord;
    }

    public String getStrCoords() {
        return strCoords;
    }

    public boolean isAeropuerto() {
        return isAeropuerto;
    }

    public boolean isTerminal() {
        return isTerminal;
    }

    public boolean isNocturno() {
        return isNocturno;
    }

    public boolean isPuerta() {
        return isPuerta;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Parses strDate as yyyyMMddHHmmss with 14 digits on a 24-hour clock. It reformats the result
     * as day/month/year with a 12-hour time and AM/PM marker in the default locale. A parse
     * failure, including an empty strDate, returns an empty string.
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
            return "";
        }
    }

    /**
     * Unlike getDateText, a parse failure falls back to the current time, so an item with a bad
     * date sorts as the newest.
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

    public boolean isAfternoon() {
        return isAfternoon;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(strDate);
        parcel.writeInt(units);
        parcel.writeString(price);
        parcel.writeString(distance);
        parcel.writeString(strTime);
        // The write flags are passed through unchanged to the nested LatLng.
        parcel.writeParcelable(initCoord, i);
        parcel.writeString(strCoords);
        parcel.writeByte((byte) (isAeropuerto ? 1 : 0));
        parcel.writeByte((byte) (isTerminal ? 1 : 0));
        parcel.writeByte((byte) (isNocturno ? 1 : 0));
        parcel.writeByte((byte) (isPuerta ? 1 : 0));
        parcel.writeString(uuid);
        parcel.writeByte((byte) (isAfternoon ? 1 : 0));
        parcel.writeString(city);
    }

    public String getCity() {
        return city;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HistoryItem && id == ((HistoryItem) obj).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Comparing the other date against this one gives descending order. Each call reparses both
     * dates.
     */
    @Override
    public int compareTo(@NonNull HistoryItem o) {
        return o.getDate().compareTo(getDate());
    }
}
