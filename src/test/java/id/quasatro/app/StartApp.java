package id.quasatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.common.util.concurrent.ListenableFuture;

import id.quasatro.app.widget.QuasaTroWidget;
import id.quasatro.app.widget.WidgetUpdateWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start example (not a test: surefire runs only *Test classes). Does the launcher's part in
 * the Robolectric host: opens MainActivityJava as the home screen does, puts the widget on the
 * home screen and lets its refresh run, saves both as PNGs under target/ and prints what the start
 * set going and what the update stand-in of stubs/server was asked and answered. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtab=quran
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Work is enqueued as the app asks; only Glance's own session work runs, the app's workers
        // are held where WorkManager starts them (the widget's refresh is run below).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setWorkerFactory(new WorkerFactory() {
                    @Override
                    public ListenableWorker createWorker(Context c, String name, WorkerParameters p) {
                        if (name.startsWith("androidx.glance.")) return null;
                        return new ListenableWorker(c, p) {
                            @Override
                            public ListenableFuture<Result> startWork() {
                                return SettableFuture.create();
                            }
                        };
                    }
                }).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);

        // The user has allowed "Alarms & reminders" (exact alarms), as the app's reminders need.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivityJava.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) launch.putExtra("ba_open_tab", tab);
        // The app's services are answered by the stand-in server of stubs/server; the launch's
        // update check runs on its own thread and is waited for.
        StandIn.start();
        Activity[] opened = new Activity[1];
        StandIn.runAndJoin(() -> opened[0] = Robolectric.buildActivity(MainActivityJava.class, launch).setup().get());
        Activity activity = opened[0];
        JSONArray updates = StandIn.log("app-updates.example");
        for (int i = 0; i < updates.length(); i++) {
            JSONObject call = updates.getJSONObject(i);
            System.out.println("update check: " + call.getString("method") + " " + call.getString("path")
                    + (call.isNull("query") ? "" : "?" + call.getString("query")) + " -> " + call.getInt("status") + " " + call.opt("response"));
        }

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ComponentName receiver = new ComponentName(app, QuasaTroWidget.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = receiver;
        info.initialLayout = R.layout.widget_loading;
        shadowOf(widgets).addInstalledProvider(info);
        shadowOf(widgets).addBoundWidget(1, info);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        ListenableFuture<ListenableWorker.Result> refresh =
                TestListenableWorkerBuilder.from(app, WidgetUpdateWorker.class).build().startWork();
        // Glance waits on main-thread delays: turn the paused clock until the refresh has drawn.
        for (int i = 0; i < 300 || !refresh.isDone() && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        System.out.println("widget refresh: " + refresh.get());

        File screen = save(activity.getWindow().getDecorView(), 0, 0, "target/start-screen.png");
        float dp = app.getResources().getDisplayMetrics().density;
        File widget = save(shadowOf(widgets).getViewFor(1), (int) (320 * dp), (int) (230 * dp), "target/start-widget.png");
        System.out.println("screen: " + screen.getAbsolutePath());
        System.out.println("widget: " + widget.getAbsolutePath());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> armed = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        armed.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm " + Instant.ofEpochMilli(alarm.getTriggerAtMs()) + " -> "
                    + intent.getComponent().getShortClassName() + " " + intent.getStringExtra("title"));
        }
        WorkManagerImpl work = (WorkManagerImpl) WorkManager.getInstance(app);
        for (WorkInfo info2 : work.getWorkInfos(WorkQuery.fromStates(Arrays.asList(
                WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED))).get()) {
            System.out.println("work " + work.getWorkDatabase().workNameDao().getNamesForWorkSpecId(info2.getId().toString())
                    + " " + info2.getTags() + (info2.getPeriodicityInfo() == null ? " once"
                    : " every " + info2.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min"));
        }
    }

    private static File save(View view, int width, int height, String path) throws Exception {
        if (width > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
