/*
 * Runs a ride in the background as a meter. It keeps a one-second chronometer, a countdown that
 * adds a unit or price step each time the configured seconds pass, and a location listener that
 * adds a step each configured distance while also tracking speed, altitude, bearing and calories.
 * Counts and totals are written to PreferencesTaxiMetro and passed to the update methods as they
 * change. onStartCommand must run first, because it loads the preferences and starting values that
 * the listener and timers read. onDestroy stops the handlers and the countdown, saves the final
 * distance, posts TerminateCareerEvent and resets the ride preferences.
 */
package com.ixdavio.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.bus.SendCoordinateServerEvent;
import com.ixdavio.bus.TerminateCareerEvent;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.helpers.LocationUtil;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CareerService extends BaseService {
    private static final String TAG = "CareerService";
    private Handler timerHandler;
    private Runnable chronometerRunnable;
    private Handler routeHandler;
    private Runnable coordinatesRunnable;
    private PreferencesTaxiMetro preferencesTaxiMetro;
    Vibrator vibrator;
    private CountDownTimer countDownTimer;
    private LatLng prevLatLng, initLatLng, currentLatLng;
    private Location prevLocation, currentLocation;
    /**
     * distanceUnit holds the metres covered since the last distance step, and totalDistance holds
     * the whole ride in metres. Both are int, so each float segment added to them is truncated.
     * timeStatic is the slow-speed watcher's counter; 0 lets the next slow fix start a new
     * watcher.
     */
    private int distanceUnit = 0, flag = 0,
            flagCareer = 0, totalDistance = 0, units, timeStatic;
    private long startTime = 0;
    private float price;
    private Intent intent;
    private Runnable staticRunnable;
    private Handler staticHandler;
    /**
     * speedMaxValue and speedAverage are in km/h and totalHours is the elapsed time in fractional
     * hours. speedMaxValue starts at 0 for each service instance.
     */
    private double speedMaxValue = 0, speedAverage, totalHours;
    /**
     * Elapsed hours including minutes but not seconds, used as the duration in the calorie
     * formula.
     */
    private float timeKcal = 0;
    /**
     * Sum of distances from the anchor fix, in metres; a fix is only processed once this sum
     * passes 15.
     */
    private double distanceValidation = 0;
    private String nameMainClass;

    public CareerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Proceso cuando el usuario a ejecutado la aplicación.
     * Crear timer para que se ejecute cada segundo y contar
     * desde y hasta que se toma distancia y tiempo para el precio.
     * Si se cumple la distancia o el tiempo (respectivamente) se mandara
     * al siguiente precio y se resetea el timer con los tiempos correspondientes
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Kept so the location listener can stop this service with stopService(intent) when the
        // ride is no longer active.
        this.intent = intent;
        //Capturar la clase que abre la carrera
        try {
            // A null intent or a missing extra raises NullPointerException, which is caught here.
            // The foreground notifications below are only started when mainClass is non-null.
            nameMainClass = intent.getStringExtra("MAIN_CLASS");
            mainClass = Class.forName(nameMainClass);
        } catch (NullPointerException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        //Preferencias
        preferencesTaxiMetro = new PreferencesTaxiMetro(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //Obtener el LatLng de donde se inicio la carrera
        initLatLng = preferencesTaxiMetro.getLatLngBegin();
        //Obtener precio inicial si ya tenia uno configurado
        units = preferencesTaxiMetro.getUnits();
        // In price mode, each distance or time step adds to this starting price.
        price = preferencesTaxiMetro.getPriceStart();
        // Called before configLocation runs LocationUtil.connect.
        LocationUtil.getInstance(this);

        timerHandler = new Handler();
        chronometerRunnable = new Runnable() {
            @Override
            public void run() {
                // Splits the elapsed milliseconds into parts. For example, 3,725,000 ms gives 1
                // hour, leaving 125,000 ms; that gives 2 minutes, leaving 5,000 ms; that gives 5
                // seconds.
                long millis = System.currentTimeMillis() - startTime;
                //horas
                int hours = (int) (millis / (1000 * 60 * 60));
                millis -= (hours * 1000 * 60 * 60);
                //minutos
                int minutes = (int) (millis / (1000 * 60));
                millis -= (minutes * 1000 * 60);
                //segundos
                int seconds = (int) (millis % (60 * 1000) / 1000);

                // With the example above, totalHours is 1 + 2/60 + 5/3600 ≈ 1.035, and timeKcal is
                // 1 + 2/60 ≈ 1.033 because it ignores seconds.
                totalHours = hours + (minutes / 60f) + (seconds / 3600f);
                timeKcal = hours + (minutes / 60f);
                updateTime(hours, minutes, seconds);
                Log.e(TAG, "TIEMPO ---> " + hours + ":" + minutes + ":" + seconds);
                // Reschedules itself every second until onDestroy removes the callback.
                timerHandler.postDelayed(this, 1000);
            }
        };
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(chronometerRunnable, 1000);
        //Iniciar el timer si hay un tiempo configurado
        if (preferencesTaxiMetro.getNumTime() != -1) {
            startTimer(preferencesTaxiMetro.getNumTime());
        }
        configLocation();
        //verify if android is greater or equal than 8.0 to configure notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the app_name string resource, looked up by name. Passing a null
            // sound keeps the channel silent.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel =
                    new NotificationChannel("default", getString(getResources().getIdentifier("app_name", "string", getPackageName())),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setSound(null, null);
            getManager().createNotificationChannel(notificationChannel);
            // The foreground notification is only started when the launching class was resolved.
            if (mainClass != null)
                startForeground(1, showNotificationForeground(1));
        } else { //if android is less than 8.0 just build the notification normally
            if (mainClass != null)
                startForeground(1, showNotification(1));
        }
        // Starts the watcher at 1 rather than 0, so the slow-speed check in the listener does not
        // start a second watcher.
        timeStatic = 1;
        setTimeStatic();
        routeHandler = new Handler();
        coordinatesRunnable = new Runnable() {
            @Override
            public void run() {
                // Coordinates are posted only when a position is known and the race is shared. The
                // runnable reschedules itself either way.
                if (currentLatLng != null && preferencesTaxiMetro.isSharedRace()) {
                    SendCoordinateServerEvent sendCoordinateServerEvent = new SendCoordinateServerEvent(
                            currentLatLng.latitude, currentLatLng.longitude
                    );
                    EventBus.getDefault().post(sendCoordinateServerEvent);
                }
                routeHandler.postDelayed(this, TaximetroConstants.INTERVAL_UPDATE_LOCATION);
            }
        };
        routeHandler.postDelayed(coordinatesRunnable, TaximetroConstants.INTERVAL_UPDATE_LOCATION);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts a watcher that ends by swapping notification 1 for notification 2 once it has counted
     * enough intervals. The listener cancels the watcher whenever the speed goes above 5 km/h.
     */
    public void setTimeStatic() {
        staticHandler = new Handler();
        staticRunnable = new Runnable() {
            @Override
            public void run() {
                timeStatic += 10;
                // Each run adds 10. Starting from 1, the count goes 1, 11, … 291, 301, so the
                // threshold is reached on the 30th run.
                if (timeStatic >= (60 * 5)) {
                    timeStatic = 0;
                    boolean isShowing;
                    // On API 23 and above, the swap only happens if notification 2 is not already
                    // showing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isShowing = checkNotification(2);
                        if (!isShowing) {
                            cancelSpecifyNotification(1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (mainClass != null)
                                    startForeground(2, showNotificationForeground(2));
                            } else {
                                if (mainClass != null)
                                    startForeground(2, showNotification(2));
                            }
                        }
                    } else {
                        if (mainClass != null) {
                            cancelSpecifyNotification(1);
                            startForeground(2, showNotification(2));
                        }
                    }
                    Log.e(TAG, "¿TERMINO LA CARRERA?");
                    // Stops rescheduling after the swap. timeStatic is now 0, so the next slow fix
                    // in the listener starts a fresh watcher.
                    if (staticHandler != null) {
                        staticHandler.removeCallbacks(staticRunnable);
                        return;
                    }
                }
                // onDestroy and fast fixes set staticHandler to null, and this check then ends the
                // chain.
                if (staticHandler != null) {
                    staticHandler.postDelayed(this, TaximetroConstants.INTERVAL_UPDATE_LOCATION_STATIC);
                }
            }
        };
        staticHandler.postDelayed(staticRunnable, TaximetroConstants.INTERVAL_UPDATE_LOCATION_STATIC);
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacks(chronometerRunnable);
        }
        if (routeHandler != null) {
            routeHandler.removeCallbacks(coordinatesRunnable);
        }
        if (staticHandler != null) {
            staticHandler.removeCallbacks(staticRunnable);
            staticHandler = null;
        }
        // Converts metres to km. For example, 2345 m becomes 2.345, which is stored as "2.35".
        float totalDistanceComplete = totalDistance / 1000f;
        //Guardar la distancia en el archivo de configuracion
        if (preferencesTaxiMetro == null)
            preferencesTaxiMetro = new PreferencesTaxiMetro(this);
        // Locale.US forces a dot as the decimal separator, whatever the device locale.
        preferencesTaxiMetro.setDistance(String.format(Locale.US, "%.2f", totalDistanceComplete));
        // The final distance is written before this event is posted.
        EventBus.getDefault().post(new TerminateCareerEvent());
        //Resetear valores de la carrera
        preferencesTaxiMetro.setSharedRace(false);
        preferencesTaxiMetro.setCareer(false);
        preferencesTaxiMetro.removeInitDate();
        preferencesTaxiMetro.setAeropuerto(false);
        preferencesTaxiMetro.setNocturno(false);
        preferencesTaxiMetro.setTerminal(false);
        preferencesTaxiMetro.setPuerta(false);
        preferencesTaxiMetro.setDistanceCurrent("0.00");
        // Units return to the configured start value and price to the minimum price, ready for the
        // next ride.
        preferencesTaxiMetro.setUnits(preferencesTaxiMetro.getUnitStart());
        preferencesTaxiMetro.setPrice(String.valueOf(preferencesTaxiMetro.getPriceMin()));
        distanceValidation = 0;
        cancelNotification();
        LocationUtil.disconnect();
        super.onDestroy();
    }

    private void configLocation() {
        // Called on every location fix. It updates speed, calories and altitude each time;
        // bearing, route, distance and steps only update once about 15 m has built up.
        LocationUtil.connect(null, new LocationUtil.OnLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // Converts m/s to km/h. For example, 5 m/s becomes 18 km/h.
                double speed = location.getSpeed() * 3600 / 1000;
                updateSpeed(speed);
                DataBaseManager.addSpeed(speed);
                if (speed > speedMaxValue) {
                    speedMaxValue = speed;
                    updateMaxSpeed(speedMaxValue);
                    preferencesTaxiMetro.setSpeedMax(String.format(Locale.US, "%.2f", speedMaxValue));
                }
                // Calories are weight × met × timeKcal, and met depends on the speed band. For a
                // bike at 20 km/h, met is 8; with a weight of 70 and timeKcal of 0.5, that gives
                // round(70 × 8 × 0.5) = 280.
                if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.BIKE) {
                    if (preferencesTaxiMetro.getWeight() != null) {
                        float weight = Float.valueOf(preferencesTaxiMetro.getWeight());
                        float met;
                        // The bands are closed at the top. Exactly 32 km/h falls in the second
                        // band (met 12), and anything at or below 16 km/h gets met 4.
                        if (speed > 32) {
                            met = 4 * 4;
                        } else if (speed > 25 && speed <= 32) {
                            met = 3 * 4;
                        } else if (speed > 22 && speed <= 25) {
                            met = 2.5f * 4;
                        } else if (speed > 19 && speed <= 22) {
                            met = 2 * 4;
                        } else if (speed > 16 && speed <= 19) {
                            met = 1.5f * 4;
                        } else {
                            met = 4;
                        }
                        // Float.valueOf would throw if the stored weight is not numeric. A null
                        // weight is reported as 0 calories instead.
                        int calories = Math.round(weight * met * timeKcal);
                        preferencesTaxiMetro.setCalories(String.valueOf(calories));
                        updateCalories(String.valueOf(calories));
                    } else {
                        updateCalories("0");
                    }
                } else if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.RUN) {
                    if (preferencesTaxiMetro.getWeight() != null) {
                        float weight = Float.valueOf(preferencesTaxiMetro.getWeight());
                        float met;
                        // At 10 km/h, for example, the band 9.6–10.8 gives met 10. At 5.3 km/h or
                        // less, met is 3.3.
                        if (speed > 17.5) {
                            met = 18;
                        } else if (speed > 16.1 && speed <= 17.5) {
                            met = 16;
                        } else if (speed > 14.5 && speed <= 16.1) {
                            met = 15;
                        } else if (speed > 13.8 && speed <= 14.5) {
                            met = 14;
                        } else if (speed > 12.9 && speed <= 13.8) {
                            met = 13.5f;
                        } else if (speed > 12.1 && speed <= 12.9) {
                            met = 12.5f;
                        } else if (speed > 11.3 && speed <= 12.1) {
                            met = 11.5f;
                        } else if (speed > 10.8 && speed <= 11.3) {
                            met = 11;
                        } else if (speed > 9.6 && speed <= 10.8) {
                            met = 10;
                        } else if (speed > 8.4 && speed <= 9.6) {
                            met = 9;
                        } else if (speed > 6.4 && speed <= 8.4) {
                            met = 5;
                        } else if (speed > 5.3 && speed <= 6.4) {
                            met = 3.8f;
                        } else {
                            met = 3.3f;
                        }
                        int calories = Math.round(weight * met * timeKcal);
                        preferencesTaxiMetro.setCalories(String.valueOf(calories));
                        updateCalories(String.valueOf(calories));
                    } else {
                        updateCalories("0");
                    }
                } else if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.SKATING) {
                    if (preferencesTaxiMetro.getWeight() != null) {
                        float weight = Float.valueOf(preferencesTaxiMetro.getWeight());
                        float met;
                        // At 12 km/h the middle band gives met 7.02. At 10 km/h or less, met is
                        // 5.4.
                        if (speed > 14) {
                            met = 9;
                        } else if (speed > 10 && speed <= 14) {
                            met = 7.02f;
                        } else {
                            met = 5.4f;
                        }
                        int calories = Math.round(weight * met * timeKcal);
                        preferencesTaxiMetro.setCalories(String.valueOf(calories));
                        updateCalories(String.valueOf(calories));
                    } else {
                        updateCalories("0");
                    }
                }
                //Current altitude
                int altitude = (int) location.getAltitude();
                // Only positive altitudes are shown and stored in the database, but the preference
                // always receives the value, including 0 or negatives.
                if (altitude > 0) {
                    updateAltitude(altitude);
                    DataBaseManager.addAltitude(altitude);
                }
                preferencesTaxiMetro.setAltitude(String.valueOf(altitude));
                currentLatLng = new LatLng(lat, lng);
                // prevLocation moves forward to the last fix only when the accumulated sum is 0.
                // Otherwise it stays on the anchor fix.
                if (currentLocation != null) {
                    if (distanceValidation == 0 || distanceValidation > 15) {
                        prevLocation = currentLocation;
                    }
                }
                currentLocation = location;
                preferencesTaxiMetro.setLatLngCurrent(currentLatLng);
                // Each fix adds its distance from the anchor. Example: anchor A, then B at 6 m
                // gives a sum of 6; then C at 12 m from A gives 18, which is over 15, so the sum
                // resets and the rest runs with prevLocation A and currentLocation C.
                if (prevLocation != null && currentLocation != null) {
                    distanceValidation += prevLocation.distanceTo(currentLocation);
                    if (distanceValidation > 15) {
                        distanceValidation = 0;
                        // The bearing from the anchor to the current fix drives the compass,
                        // camera and map bearing.
                        double degree = degreeBearing(prevLocation, currentLocation);
                        if (degree < 0) degree *= -1;
                        updateCompassDegree((float) degree);
                        preferencesTaxiMetro.setDegrees(String.valueOf(degree));
                        DataBaseManager.addLocation(currentLatLng);
                        updateCamera(currentLatLng);
                        updateBearing((float) degree);
                        if (preferencesTaxiMetro.isCareer()) {
                            // The first counted segment is measured from the stored ride start,
                            // not from the anchor. The polyline is drawn from initLatLng.
                            if (flagCareer == 0) {
                                flagCareer = 1;
                                updateMapPolyline(initLatLng, currentLatLng);
                                Location locationTemp = new Location("");
                                locationTemp.setLatitude(preferencesTaxiMetro.getLatLngBegin().latitude);
                                locationTemp.setLongitude(preferencesTaxiMetro.getLatLngBegin().longitude);
                                float val = locationTemp.distanceTo(currentLocation);
                                // The compound assignment truncates the float sum. For example, 5
                                // + 12.7 stores 17.
                                distanceUnit += val;
                                totalDistance += val;
                            } else {
                                updateMapPolyline(prevLatLng, currentLatLng);
                                float val = prevLocation.distanceTo(currentLocation);
                                distanceUnit += val;
                                totalDistance += val;
                            }
                            preferencesTaxiMetro.setLatLngCurrent(currentLatLng);
                            prevLatLng = currentLatLng;
                            // The current fix becomes the anchor for the next segment.
                            prevLocation = currentLocation;
                            updateMarker(currentLatLng);
                            //Verificar si ya ha recorrido lo programado de distancia
                            if (distanceUnit >= preferencesTaxiMetro.getNumDistance()) {
                                if (!preferencesTaxiMetro.isFromPrice()) {
                                    units += 1;
                                    preferencesTaxiMetro.setUnits(units);
                                    updateUnits(units);
                                    Log.e(TAG, "UNITS ----> " + units);
                                } else {
                                    price = price + preferencesTaxiMetro.getPriceDistance();
                                    preferencesTaxiMetro.setUnitsPrice(price);
                                    updateUnits(price);
                                    Log.e(TAG, "PRICE ----> " + price);
                                }
                                distanceUnit = distanceUnit - preferencesTaxiMetro.getNumDistance();
                                // A distance step restarts the time countdown from zero, so time
                                // progress toward the next step is dropped.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    startTimer(preferencesTaxiMetro.getNumTime());
                                }
                                updateBarTime(0);
                            }
                            updateBarDistance(distanceUnit);
                            float distanceCurrent = totalDistance / 1000f;
                            // Average speed is km over hours. For example, 3 km in 0.25 h gives 12
                            // km/h; it stays 0 until both are positive.
                            if (distanceCurrent > 0 && totalHours > 0) {
                                speedAverage = distanceCurrent / totalHours;
                            } else {
                                speedAverage = 0;
                            }
                            updateSpeedAverage(speedAverage);
                            preferencesTaxiMetro.setSpeedAveg(
                                    String.format(Locale.US, "%.1f", speedAverage));
                            preferencesTaxiMetro.setDistanceCurrent(String.format(Locale.US, "%.2f",
                                    distanceCurrent));
                            updateDistance(String.format(Locale.US, "%.2f", distanceCurrent));
                            Log.e(TAG, "DISTANCE ----> " + distanceCurrent);
                            // A speed of 0–5 km/h counts as stationary, and a new watcher starts
                            // only if none is running.
                            if (speed >= 0 && speed <= 5) {
                                if (timeStatic == 0) {
                                    timeStatic = 1;
                                    setTimeStatic();
                                }
                            } else {
                                // Moving faster cancels the watcher and brings notification 1 back
                                // in place of notification 2.
                                timeStatic = 0;
                                if (staticHandler != null) {
                                    staticHandler.removeCallbacks(staticRunnable);
                                    staticHandler = null;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    boolean isShowing;
                                    isShowing = checkNotification(1);
                                    if (!isShowing) {
                                        cancelSpecifyNotification(2);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            if (mainClass != null)
                                                startForeground(1, showNotificationForeground(1));
                                        } else {
                                            if (mainClass != null)
                                                startForeground(1, showNotification(1));
                                        }
                                    }
                                } else {
                                    if (mainClass != null) {
                                        cancelSpecifyNotification(2);
                                        startForeground(1, showNotification(1));
                                    }
                                }
                            }
                        } else {
                            // Fixes that arrive after the ride is no longer marked active
                            // disconnect location updates and stop the service.
                            LocationUtil.disconnect();
                            stopService(intent);
                        }
                    }
                }
            }
        });
    }

    //Timer que suma una unidad o precio cada vez que se cumple el tiempo configurado
    private void startTimer(final int secs) {
        // Counts down secs seconds with a tick every 50 ms. It starts a new timer after each
        // finish, so steps repeat until cancelled.
        countDownTimer = new CountDownTimer(secs * 1000, 50) {
            public void onTick(long millisUntilFinished) {
                // Elapsed milliseconds equal total minus remaining. For example, with secs 30 and
                // 12,000 ms left, it reports 18,000.
                int timeMillis = (int) (secs * 1000 - millisUntilFinished);
                preferencesTaxiMetro.setTimeUnitCurrent(timeMillis);
                updateBarTime(timeMillis);
            }

            // A time step adds one unit, or getPriceTime in price mode. It then restarts with the
            // current configured time and discards distance progress.
            public void onFinish() {
                try {
                    if (!preferencesTaxiMetro.isFromPrice()) {
                        units += 1;
                        preferencesTaxiMetro.setUnits(units);
                        updateUnits(units);
                        Log.e(TAG, "UNITS ----> " + units);
                    } else {
                        price = price + preferencesTaxiMetro.getPriceTime();
                        preferencesTaxiMetro.setUnitsPrice(price);
                        updateUnits(price);
                        Log.e(TAG, "PRICE ----> " + price);
                    }
                    startTimer(preferencesTaxiMetro.getNumTime());
                    distanceUnit = 0;
                    updateBarDistance(distanceUnit);
                } catch (StackOverflowError e) {
                    Crashlytics.log("Se quedo sin memoria");
                    Crashlytics.logException(e);
                    stopSelf();
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stopping here makes onDestroy save the distance and reset the ride when the app's task
        // is removed.
        stopSelf();
    }

    public double toRad(double value) {
        return value * (Math.PI / 180);
    }

    public double toDegrees(double value) {
        return value * 180 / Math.PI;
    }

    /**
     * Rhumb-line bearing in degrees from start to end. dPhi is the difference in
     * Mercator-projected latitude, and atan2(dLon, dPhi) gives the heading in radians. For
     * example, a point due east gives atan2(+, 0) = π/2, which is 90°.
     */
    public double degreeBearing(Location startPoint, Location endPoint) {
        double dPhi = Math.log(Math.tan(toRad(endPoint.getLatitude()) / 2 + Math.PI / 4) / Math.tan(toRad(startPoint.getLatitude()) / 2 + Math.PI / 4));
        double dLon = toRad(endPoint.getLongitude() - startPoint.getLongitude());
        // Takes the shorter way across ±180° longitude. From 179° to -179°, dLon is -358° in
        // radians; adding 2π gives +2°, so the heading points east.
        if (Math.abs(dLon) > Math.PI)
            dLon = dLon > 0 ? -(2 * Math.PI - dLon) : (2 * Math.PI + dLon);
        return toBearing(Math.atan2(dLon, dPhi));
    }

    /**
     * Maps atan2's range of -180..180 to 0..360. For example, -90 becomes 270.
     */
    public double toBearing(double value) {
        return (toDegrees(value) + 360) % 360;
    }
}
