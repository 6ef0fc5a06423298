package com.ixrivik.speedometer.application;

import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;

/**
 * The speedometer's application: the base app's ad data plus the local database and the Firebase
 * front end that every static call of DataBaseManager and FirebaseManager needs.
 */
public class SpeedApp extends FentazaBaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
        DataBaseManager.getInstance(this);
        FirebaseManager.initializeInstance(this);
    }
}
