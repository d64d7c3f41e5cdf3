package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;


import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
    private final Map<Class<?>, Service> running;
    private int startId;
    /** The screens opened in this test; the support library's LocalBroadcastManager outlives a test. */
    private static final List<ScreenHarness<?>> OPEN = new ArrayList<>();

    ScreenHarness(Class<T> screenClass) {
        this(screenClass, new HashMap<>(), null);
    }

    private ScreenHarness(Class<T> screenClass, Map<Class<?>, Service> running, AudioService audio) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        this.running = running;
        this.audio = (audio != null) ? audio : bindable(AudioService.class);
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

    /** Leaves the screen and opens screenClass afresh, as the app's menu does; the services run on. */
    <S extends Activity> ScreenHarness<S> open(Class<S> screenClass) {
        controller.pause().stop().destroy();
        OPEN.remove(this);
        return new ScreenHarness<>(screenClass, running, audio);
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

    /** Long-presses a row and picks the entry of the context menu it opens titled entry. */
    void contextItem(int row, String entry) {
        assertTrue(list().getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context entry " + entry);
    }

    void contextItem(int row, int titleResId) {
        contextItem(row, app.getString(titleResId));
    }

    /** Waits for the track-info lookup, on a background thread, to show the info dialog. */
    Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Text of a TextView of the dialog, null when it is hidden. */
    static String shownText(Dialog dialog, int id) {
        return shownText((TextView) dialog.findViewById(id));
    }

    /** Text of a TextView below parent, null when it is hidden. */
    static String shownText(View parent, int id) {
        return shownText((TextView) parent.findViewById(id));
    }

    private static String shownText(TextView view) {
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Checks the message of the dialog shown and presses one of its buttons. */
    void confirm(int messageResId, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(messageResId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        run();
    }

    /** Mounted external storage and the device's MediaStore (a stand-in), where sounds are set. */
    static SetRingtoneServiceTest.MediaStoreStandIn soundStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
    }

    /** The app's "modify system settings" switch, as the user leaves it on its settings screen. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Title of the MediaStore sound that is the default of type, or null when none is set. */
    String defaultSoundTitle(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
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
