package com.pribeza.simplemusicalarm.deskclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app's start on its host here: launches IntroActivity as the launcher does, on a device where
 * the intro's permissions are granted and two music players are installed, then starts each
 * activity the app asks for, as the activity manager would, printing each screen until one waits
 * for the user. Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Installs a music player that takes media buttons, as a device would have it. */
    static void installPlayer(String packageName, String label) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        receiver.name = packageName + ".MediaButtonReceiver";
        receiver.nonLocalizedLabel = label;
        ComponentName component = new ComponentName(packageName, receiver.name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForReceiver(component, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    /** The device: permissions granted, two players installed. */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        installPlayer("org.example.player.one", "Player One");
        installPlayer("org.example.player.two", "Player Two");
    }

    @Test
    public void start() throws Exception {
        device();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).getComponentInfo().getComponentName());
        Activity activity = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        while (true) {
            print(activity);
            Intent next = waitForStart(shadowOf(activity));
            if (next == null) {
                System.out.println("-- " + activity.getClass().getSimpleName() + " waits for the user");
                return;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
    }

    /** The next activity the screen starts; screens that load in the background get a moment. */
    static Intent waitForStart(ShadowActivity shadow) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + texts);
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
