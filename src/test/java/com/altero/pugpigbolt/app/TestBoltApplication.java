package com.altero.pugpigbolt.app;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.services.AudioPlayerService;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Robolectric runs this in place of BoltApplication for every test. The App singleton outlives a
 * test in Robolectric's reused sandbox, so its state (and the screens' static state) is cleared first and each test starts the app
 * afresh, with the content stand-in running.
 */
public class TestBoltApplication extends BoltApplication {
    @Override
    public void onCreate() {
        AppTestSupport.startContentServer();
        reset(App.class);
        reset(TabContainerActivity.class);
        reset(LauncherActivity.class);
        reset(AudioPlayerService.class);
        super.onCreate();
    }

    private static void reset(Class<?> owner) {
        try {
            for (Field field : owner.getDeclaredFields()) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                if (Modifier.isFinal(field.getModifiers()) || !isStatic && owner != App.class) continue;
                field.setAccessible(true);
                Object target = isStatic ? null : App.INSTANCE;
                if (field.getType() == boolean.class) field.setBoolean(target, false);
                else if (field.getType() == ArrayList.class) field.set(target, new ArrayList<>());
                else field.set(target, null);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
