package com.altero.pugpigbolt.app;

import com.altero.pugpigbolt.App;
import com.altero.stubs.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Robolectric runs this in place of BoltApplication for every test. The App singleton outlives a
 * test in Robolectric's reused sandbox, so its state is cleared first and each test starts the app
 * afresh. The content stand-in is started once, on localhost:443.
 */
public class TestBoltApplication extends BoltApplication {
    private static ContentServer contentServer;

    @Override
    public void onCreate() {
        try {
            if (contentServer == null) {
                contentServer = new ContentServer(443, new File("stubs/content"), new File("target/stub-server/server.jks")).start();
            }
            for (Field field : App.class.getDeclaredFields()) {
                if (field.isEnumConstant() || field.getType().isPrimitive() && Modifier.isFinal(field.getModifiers())) continue;
                if (Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Object target = Modifier.isStatic(field.getModifiers()) ? null : App.INSTANCE;
                if (field.getType() == boolean.class) field.setBoolean(target, false);
                else if (field.getType() == ArrayList.class) field.set(target, new ArrayList<>());
                else if (!field.getType().isPrimitive()) field.set(target, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
