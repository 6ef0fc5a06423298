/*
 * Static fare helpers: two calculators read rates from PreferencesTaxiMetro, add the selected
 * surcharges and format the total, while others read a text file or a JSON asset, parse a
 * coordinate list and check the GPS provider. The two getMetricasCity overloads load the same set
 * of rate keys, one from the stored City record into default SharedPreferences, the other from the
 * assets/<city>.json file into a returned map. No state is kept between calls.
 */
package com.ixdavio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.objects.City;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Time fare: price starts at price_min and is replaced, not increased, by price_time × seconds
     * once seconds exceeds unit_min; flat night, door, terminal and airport surcharges are then
     * added. Example: price_min 4000, unit_min 100, price_time 50, 120 seconds and night 2000 give
     * 6000 + 2000 = 8000; at exactly 100 seconds it stays 4000 + 2000.
     */
    public static String calculatePrice(PreferencesTaxiMetro preferences, int seconds, boolean airport, boolean terminal, boolean night, boolean door, boolean isDollar) {
        float price_time = preferences.getPriceTime();
        float price_min = preferences.getPriceMin();
        float price_night = preferences.getPriceNight();
        float price_door = preferences.getPriceDoor();
        float price_terminal = preferences.getPriceTerminal();
        float price_airport = preferences.getPriceAirport();

        float price = price_min;

        // Time-based price only applies above the minimum units
        if (seconds > preferences.getUnitMin()) {
            price = price_time * seconds;
        }

        if (night) {
            price += price_night;
        }

        if (door) {
            price += price_door;
        }

        if (terminal) {
            price += price_terminal;
        }

        if (airport) {
            price += price_airport;
        }

        if (isDollar) {
            // The dollar branch ignores the configured format and price type and truncates through
            // the int cast, so 8000.9 prints as $8,000; Locale.US fixes comma grouping and dot
            // decimals whatever the device locale.
            return "$" + String.format(Locale.US, "%,d", (int) price);
        } else {
            // Only the three patterns listed are used as formats; any other value falls through to
            // plain float concatenation, giving for example 8000.0 after the price type.
            if (preferences.getFormatPrice().equals("%,d")) {
                return preferences.getPriceType() + " " + String.format(Locale.US, "%,d", (int) price);
            } else if(preferences.getFormatPrice().equals("%.2f")){
                return preferences.getPriceType() + " " + String.format(Locale.US, "%.2f", price);
            }else if(preferences.getFormatPrice().equals("%.1f")){
                return preferences.getPriceType() + " " + String.format(Locale.US, "%.1f", price);
            }else {
                return preferences.getPriceType() + " " + price;
            }
        }
    }

    /**
     * Distance fare: the distance argument is taken as an amount already and is only raised to
     * price_min, then surcharges are added in order. A value of -1 marks a rate as unset: a fixed
     * price_night wins, and only when it is -1 is percentage_night used as a fraction of the price
     * so far. Example: price 10, percentage 0.2, night gives 10 + 2 = 12, then door, terminal,
     * airport and afternoon add flat amounts.
     */
    public static String calculatePrice(PreferencesTaxiMetro preferences, float distance, boolean airport, boolean terminal, boolean night, boolean door, boolean afternoon) {
        float price_min = preferences.getPriceMin();
        float price_night = preferences.getPriceNight();
        float price_night_percentage = preferences.getPercentageNight();
        float price_door = preferences.getPriceDoor();
        float price_terminal = preferences.getPriceTerminal();
        float price_airport = preferences.getPriceAirport();
        float price_afternoon = preferences.getPriceAfternoon();

        float price = distance;

        // The minimum is a floor on the distance amount, applied before surcharges so they all
        // stack on top of it.
        if (price < price_min) {
            price = price_min;
        }

        if (night) {
            if (price_night != -1) {
                price += price_night;
            } else if (price_night_percentage != -1) {
                price_night_percentage = price_night_percentage * price;
                price += price_night_percentage;
            }
        }

        if (door) {
            price += price_door;
        }

        if (terminal) {
            price += price_terminal;
        }

        if (airport) {
            price += price_airport;
        }

        if (afternoon) {
            price += price_afternoon;
        }

        // price_iva is added as a flat amount after every other surcharge, not applied as a rate.
        if(preferences.getPriceIVA() != -1){
            price += preferences.getPriceIVA();
        }


            // Same format selection as the time fare, without the dollar option.
            if (preferences.getFormatPrice().equals("%,d")) {
               return  preferences.getPriceType() + " " + String.format(Locale.US, "%,d", (int) price);
            } else if(preferences.getFormatPrice().equals("%.2f")){
                return preferences.getPriceType() + " " + String.format(Locale.US, "%.2f", price);
            }else if(preferences.getFormatPrice().equals("%.1f")){
               return preferences.getPriceType() + " " + String.format(Locale.US, "%.1f", price);
            }else {
                return preferences.getPriceType() + " " + price;
            }

    }

    /**
     * Joins the lines with no separators, so a two-line file a and b yields ab; a missing file
     * gives an empty string, and an IOException is swallowed, returning whatever was read before
     * it.
     */
    public static String openFile(File file) {
        String text = "";
        if (file.exists()) {
            StringBuilder stringBuilder = new StringBuilder();


            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (IOException e) {
            }
            text = stringBuilder.toString();
        }
        return text;
    }

    /**
     * Parses lat,lng pairs separated by semicolons; any piece lacking a comma or a number is
     * skipped by the catch. Example: 1.5,2.5;bad;3,4 gives two points, an empty string gives an
     * empty list, and fields after the second are ignored.
     */
    public static ArrayList<LatLng> getCoordinates(String sPoints) {
        ArrayList<LatLng> points = new ArrayList<>();
        if (!sPoints.isEmpty()) {
            String pointsSplit[] = sPoints.split(";");
            for (String sPoint : pointsSplit) {
                String sCoordinates[] = sPoint.split(",");
                try {
                    double lat = Double.parseDouble(sCoordinates[0]);
                    double longitud = Double.parseDouble(sCoordinates[1]);
                    points.add(new LatLng(lat, longitud));
                } catch (Exception ex) {

                }
            }
        }
        return points;
    }

    /**
     * Reads assets/<city>.json into a buffer sized by available() and filled with a single read,
     * then decodes it with the default charset; a missing asset throws IOException to the caller.
     */
    public static String assetJSONFile(Context context, String city) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(city + ".json");
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();
        return new String(formArray);
    }

    /**
     * Loads the City record from DataBaseManager and copies its prices JSON into default
     * SharedPreferences. Gson parses untyped JSON numbers as Double, hence each (double) cast
     * before narrowing; every key read must be present with a number (strings for format_price and
     * price_type), since a null would fail to unbox and throw before apply.
     */
    public static void getMetricasCity(Context context, String city, boolean changeCity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        City storedCity = DataBaseManager.getCity(city);

        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        Gson gson = new Gson();

        Map<String, Object> map;

        map = gson.fromJson(storedCity.getPrices(), type);

        // The int cast truncates, so an hour stored as 22.0 becomes 22 and a value like 2.9
        // becomes 2.
        editor.putInt("hour_init_night", (int) ((double) map.get("hour_init_night")));
        editor.putInt("hour_final_night", (int) ((double) map.get("hour_final_night")));
        editor.putFloat("price_min", (float) ((double) map.get("price_min")));
        editor.putInt("unit_min", (int) ((double) map.get("unit_min")));
        editor.putFloat("price_start", (float) ((double) map.get("price_start")));
        editor.putInt("unit_night", (int) ((double) map.get("unit_night")));
        editor.putFloat("percentage_night", (float) ((double) map.get("percentage_night")));
        editor.putFloat("price_night", (float) ((double) map.get("price_night")));
        editor.putInt("unit_door", (int) ((double) map.get("unit_door")));
        editor.putFloat("price_door", (float) ((double) map.get("price_door")));
        editor.putInt("unit_start", (int) ((double) map.get("unit_start")));
        editor.putInt("unit_time", (int) ((double) map.get("unit_time")));
        editor.putInt("num_time", (int) ((double) map.get("num_time")));
        editor.putFloat("price_time", (float) ((double) map.get("price_time")));
        editor.putInt("unit_distance", (int) ((double) map.get("unit_distance")));
        editor.putInt("num_distance", (int) ((double) map.get("num_distance")));
        editor.putFloat("price_distance", (float) ((double) map.get("price_distance")));
        editor.putInt("unit_airport", (int) ((double) map.get("unit_airport")));
        editor.putFloat("price_airport", (float) ((double) map.get("price_airport")));
        editor.putInt("unit_terminal", (int) ((double) map.get("unit_terminal")));
        editor.putFloat("price_terminal", (float) ((double) map.get("price_terminal")));
        editor.putInt("unit_service", (int) ((double) map.get("unit_service")));
        editor.putFloat("price_service", (float) ((double) map.get("price_service")));
        editor.putInt("unit_afternoon", (int) ((double) map.get("unit_afternoon")));
        editor.putFloat("price_afternoon", (float) ((double) map.get("price_afternoon")));
        editor.putInt("hour_init_afternoon", (int) ((double) map.get("hour_init_afternoon")));
        editor.putInt("hour_final_afternoon", (int) ((double) map.get("hour_final_afternoon")));
        editor.putInt("unit_iva", (int) ((double) map.get("unit_iva")));
        editor.putFloat("price_iva", (float) ((double) map.get("price_iva")));
        editor.putString("format_price", (String) map.get("format_price"));
        editor.putString("price_type", (String) map.get("price_type"));
        // units is seeded from unit_start, so both keys hold the same value after a city load.
        editor.putInt("units", (int) ((double) map.get("unit_start")));
        editor.putBoolean("changeCity", changeCity);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }


    /**
     * Asset-based variant: reads assets/<city>.json and returns the same rate keys as the
     * preferences overload, except units and changeCity. Missing keys do not fail: optDouble
     * yields NaN, optInt 0 and optString an empty string. Numbers are boxed as Integer or Float,
     * not Double, so readers must cast accordingly. A missing asset or malformed JSON returns null
     * after printing the stack trace.
     */
    public static HashMap<String,Object> getMetricasCity(Context context, String city){
        try {
            String prices = Utils.assetJSONFile(context, city);
            JSONObject jsonPrices = new JSONObject(prices);
            double price_min = jsonPrices.optDouble("price_min");
            int unit_min = jsonPrices.optInt("unit_min");
            double price_start = jsonPrices.optDouble("price_start");
            int unit_start = jsonPrices.optInt("unit_start");
            int unit_night = jsonPrices.optInt("unit_night");
            double price_night = jsonPrices.optDouble("price_night");
            double percentage_night = jsonPrices.optDouble("percentage_night");
            int hour_init_night = jsonPrices.optInt("hour_init_night");
            int hour_final_night = jsonPrices.optInt("hour_final_night");
            int unit_door = jsonPrices.optInt("unit_door");
            double price_door = jsonPrices.optDouble("price_door");
            int unit_service = jsonPrices.optInt("unit_service");
            double price_service = jsonPrices.optDouble("price_service");
            int unit_time = jsonPrices.optInt("unit_time");
            int num_time = jsonPrices.optInt("num_time");
            double price_time = jsonPrices.optDouble("price_time");
            int num_distance = jsonPrices.optInt("num_distance");
            int unit_distance = jsonPrices.optInt("unit_distance");
            double price_distance = jsonPrices.optDouble("price_distance");
            int unit_airport = jsonPrices.optInt("unit_airport");
            double price_airport = jsonPrices.optDouble("price_airport");
            int unit_terminal = jsonPrices.optInt("unit_terminal");
            double price_terminal = jsonPrices.optDouble("price_terminal");
            int unit_afternoon = jsonPrices.optInt("unit_afternoon");
            double price_afternoon = jsonPrices.optDouble("price_afternoon");
            int hour_init_afternoon = jsonPrices.optInt("hour_init_afternoon");
            int hour_final_afternoon = jsonPrices.optInt("hour_final_afternoon");
            int unit_iva = jsonPrices.optInt("unit_iva");
            double price_iva = jsonPrices.optDouble("price_iva");
            String format_price = jsonPrices.optString("format_price");
            String price_type = jsonPrices.optString("price_type");

            HashMap<String,Object> map = new HashMap<>();
            map.put("hour_init_night",hour_init_night);
            map.put("hour_final_night",hour_final_night);
            map.put("price_min",(float) price_min);
            map.put("unit_min",unit_min);
            map.put("price_start",(float) price_start);
            map.put("unit_night",unit_night);
            map.put("percentage_night",(float)percentage_night);
            map.put("price_night",(float)price_night);
            map.put("unit_door",unit_door);
            map.put("price_door",(float) price_door);
            map.put("unit_start",unit_start);
            map.put("unit_time",unit_time);
            map.put("num_time",num_time);
            map.put("price_time",(float) price_time);
            map.put("unit_distance",unit_distance);
            map.put("num_distance",num_distance);
            map.put("price_distance",(float)price_distance);
            map.put("unit_airport",unit_airport);
            map.put("price_airport",(float) price_airport);
            map.put("unit_terminal",unit_terminal);
            map.put("price_terminal",(float) price_terminal);
            map.put("unit_service",unit_service);
            map.put("price_service",(float)price_service);
            map.put("unit_afternoon",unit_afternoon);
            map.put("price_afternoon",(float) price_afternoon);
            map.put("hour_init_afternoon",hour_init_afternoon);
            map.put("hour_final_afternoon",hour_final_afternoon);
            map.put("unit_iva",unit_iva);
            map.put("price_iva",(float) price_iva);
            map.put("format_price",format_price);
            map.put("price_type",price_type);
            return map;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds its own LocationManager from the given context, so unlike LocationUtil.isGpsEnabled
     * it needs no prior setup.
     */
    public static boolean checkGps(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
