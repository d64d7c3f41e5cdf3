package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen the way the device would: the AudioService it binds is a real instance handed
 * out on bind, and every service it starts is run (started services get onStartCommand, intent services
 * their onHandleIntent), as many rounds as they take.
 */
final class ScreenHarness<T extends Activity> {
    static final int DURATION = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    ActivityController<T> controller;
    T screen;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;
    /** The screens opened in this test; the support library's LocalBroadcastManager outlives a test. */
    private static final List<ScreenHarness<?>> OPEN = new ArrayList<>();

    ScreenHarness(Class<T> screenClass) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        audio = bindable(AudioService.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        run();
        OPEN.add(this);
    }

    /** Closes the screens and services of this test, as leaving the app does, so none hears the next test. */
    static void closeAll() {
        for (ScreenHarness<?> h : OPEN) {
            h.controller.close();
            for (Service service : h.running.values()) {
                service.onDestroy();
            }
        }
        OPEN.clear();
    }

    private <S extends Service> S bindable(Class<S> cls) {
        S service = Robolectric.buildService(cls).create().get();
        running.put(cls, service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Runs the main looper and every started service until nothing more happens. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(cls);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                } else {
                    service = (Service) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    boolean menu(int itemId) {
        boolean handled = shadowOf(screen).clickMenuItem(itemId);
        run();
        return handled;
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Destroys the screen and builds it anew from its saved state, as a rotation does. */
    void rotate() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity((Class<T>) screen.getClass()).setup(state);
        screen = controller.get();
        run();
    }
}
