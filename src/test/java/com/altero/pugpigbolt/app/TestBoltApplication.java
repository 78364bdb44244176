package com.altero.pugpigbolt.app;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Robolectric runs this in place of BoltApplication for every test. The App singleton outlives a
 * test in Robolectric's reused sandbox, so its state is cleared first and each test starts the app
 * afresh, with the content stand-in running.
 */
public class TestBoltApplication extends BoltApplication {
    @Override
    public void onCreate() {
        AppTestSupport.startContentServer();
        try {
            for (Field field : App.class.getDeclaredFields()) {
                if (Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Object target = Modifier.isStatic(field.getModifiers()) ? null : App.INSTANCE;
                if (field.getType() == boolean.class) field.setBoolean(target, false);
                else if (field.getType() == ArrayList.class) field.set(target, new ArrayList<>());
                else field.set(target, null);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
