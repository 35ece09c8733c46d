package com.lannorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, {@code mvn -B test -Dtest=AppHost [-Dusername=NAME -Dpassword=PASSWORD]}:
 * Robolectric hosts the app against the backend stand-in (the XMPP server is started before by
 * stubs/xmpp/start.sh). The launcher comes up and what its screen shows is printed; given a
 * username and password (a member the backend doesn't know is made first, with that password) the
 * host logs in through the Login screen as a user does, typing into its fields and pressing its
 * button, and prints the screen that follows. Also the host's way for tests to read, type and tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() {
        BackendServer backend = TestSupport.backend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the home screen", () -> !dialogShowing());
        print(home);

        String username = System.getProperty("username");
        String password = System.getProperty("password");
        if (username == null || username.isEmpty() || password == null) {
            return;
        }
        if (backend.member(username) == null) {
            // a man seeking women in Sydney, 30, with a photo
            backend.createMember(username, password, 2, 1, 30, 1001, true);
        }
        withText(home, "Log in").performClick();
        Intent intent = nextStarted(home, OasisAuthenticatorActivity.class);
        OasisAuthenticatorActivity login = Robolectric.buildActivity(OasisAuthenticatorActivity.class, intent).setup().get();
        print(login);
        type(login, R.id.username_edit, username);
        type(login, R.id.password_edit, password);
        withText(login, "Log in").performClick();

        final Intent[] next = new Intent[1];
        waitFor("the screen after login", () -> {
            next[0] = shadowOf(login).getNextStartedActivity();
            return next[0] != null || (!login.isFinishing() && dialogShowing() && !isProgress(ShadowDialog.getLatestDialog()));
        });
        if (next[0] == null) {
            print(login);
            return;
        }
        Activity screen = (Activity) Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        long settled = System.currentTimeMillis() + 3000;
        waitFor("the screen to load", () -> System.currentTimeMillis() > settled && !dialogShowing());
        print(screen);
    }

    /**
     * Prints the activity's visible texts, fields and buttons, and those of a dialog over it.
     */
    public static void print(Activity activity) {
        StringBuilder out = new StringBuilder("\n==== " + activity.getClass().getSimpleName() + " ====\n");
        for (String line : texts(activity.getWindow().getDecorView())) {
            out.append(line).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null && !isProgress(dialog)) {
            out.append("---- dialog ----\n");
            for (String line : texts(dialog.getWindow().getDecorView())) {
                out.append(line).append('\n');
            }
        }
        System.out.println(out);
    }

    /**
     * The visible texts under the view, in order: buttons as [text], fields as [hint: text].
     */
    public static List<String> texts(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            lines.add("[" + (edit.getHint() == null ? "" : edit.getHint()) + ": " + edit.getText() + "]");
        } else if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /**
     * The first view under the activity's window that shows exactly this text.
     */
    public static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the field (it takes the focus, which the host keeps for the activity) and types the
     * text into it.
     */
    public static void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
        edit.setText(text);
    }

    public static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static boolean isProgress(Dialog dialog) {
        return dialog instanceof ProgressDialog;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
