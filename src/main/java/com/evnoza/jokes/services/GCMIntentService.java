/*
 * Supplies MainActivity as the activity class that the base GCM intent service asks for through
 * getMainActivityClass.
 */
package com.evnoza.jokes.services;

import android.app.Activity;

import com.evnoza.jokes.activities.MainActivity;
import com.evnoza.services.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }
}
