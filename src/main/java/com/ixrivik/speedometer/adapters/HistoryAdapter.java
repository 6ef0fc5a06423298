/*
 * Binds each HistorySpeedometer to a row layout, reusing convertView when the list supplies one.
 * Distances and speeds are formatted by static helpers that MapHistoryActivity also calls. Stored
 * values are numbers in text, converted by the trip's own typeSpeed rather than the current
 * setting. Comma or dot decimals are accepted, and unreadable text shows as zero.
 */
package com.ixrivik.speedometer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivik.speedometer.R;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.objects.HistorySpeedometer;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the trip history: transport icon, date, distance, duration, average and maximum speed,
 * shown in the unit the trip was recorded in.
 */
public class HistoryAdapter extends ArrayAdapter<HistorySpeedometer> {

    private final Activity activity;
    /**
     * Row layout to inflate; it must contain every view id that getView sets.
     */
    private final int resourceId;

    public HistoryAdapter(Context context, int resourceId, List<HistorySpeedometer> items, Activity activity) {
        super(context, resourceId, items);
        this.activity = activity;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflated with attachToRoot false, because the list adds the row itself.
            v = activity.getLayoutInflater().inflate(resourceId, parent, false);
        }
        HistorySpeedometer item = getItem(position);
        ((ImageView) v.findViewById(R.id.transport)).setImageResource(transportIcon(item.getTypeTransport()));
        ((TextView) v.findViewById(R.id.date)).setText(item.getDateText());
        ((TextView) v.findViewById(R.id.distance)).setText(getContext().getString(R.string.history_distance, distanceText(getContext(), item)));
        ((TextView) v.findViewById(R.id.duration)).setText(getContext().getString(R.string.history_duration, item.getTime()));
        ((TextView) v.findViewById(R.id.speedAverage)).setText(getContext().getString(R.string.history_speed_average, speedText(getContext(), item, item.getSpeedAverage())));
        ((TextView) v.findViewById(R.id.speedMax)).setText(getContext().getString(R.string.history_speed_max, speedText(getContext(), item, item.getSpeedMax())));
        return v;
    }

    // Transport codes as MainActivity shows them
    public static int transportIcon(int type) {
        // Any code not listed falls back to the car icon.
        if (type == TaximetroConstants.MOTO) return R.drawable.ic_moto;
        if (type == TaximetroConstants.BIKE) return R.drawable.ic_bike;
        if (type == TaximetroConstants.RUN) return R.drawable.ic_trotting;
        if (type == TaximetroConstants.SKATING) return R.drawable.ic_skating;
        return R.drawable.ic_car;
    }

    /**
     * Stored speeds are km/h; converted to the trip's unit as PreferencesTaxiMetro.getTypeSpeedName
     * does for the current unit.
     */
    public static String speedText(Context context, HistorySpeedometer item, String kph) {
        float value = parse(kph);
        // MPH multiplies by MILLAS and KNOT divides by KNOTS; each result has one decimal with a
        // dot, e.g. 50 becomes "50.0" before the unit label.
        if (item.getTypeSpeed() == TaximetroConstants.MPH)
            return String.format(Locale.US, "%.1f %s", value * TaximetroConstants.MILLAS, context.getString(R.string.mph));
        if (item.getTypeSpeed() == TaximetroConstants.KNOT)
            return String.format(Locale.US, "%.1f %s", value / TaximetroConstants.KNOTS, context.getString(R.string.knot));
        return String.format(Locale.US, "%.1f %s", value, context.getString(R.string.kph));
    }

    // Stored distance is km; as PreferencesTaxiMetro.getTypeDistanceName, only MPH converts it
    public static String distanceText(Context context, HistorySpeedometer item) {
        float value = parse(item.getDistance());
        // Two decimals with a dot, e.g. 3.456 becomes "3.46" before the unit label.
        if (item.getTypeSpeed() == TaximetroConstants.MPH)
            return String.format(Locale.US, "%.2f %s", value * TaximetroConstants.MILLAS, context.getString(R.string.mi));
        // Knot trips keep the km value and only change the label to the knot string.
        if (item.getTypeSpeed() == TaximetroConstants.KNOT)
            return String.format(Locale.US, "%.2f %s", value, context.getString(R.string.knot));
        return String.format(Locale.US, "%.2f %s", value, context.getString(R.string.km));
    }

    private static float parse(String text) {
        try {
            // Commas become dots, so "12,5" parses as 12.5; null or unreadable text gives 0
            // because the catch takes any exception.
            return Float.parseFloat(text.replace(",", "."));
        } catch (Exception e) {
            return 0;
        }
    }
}
