/*
 * Prints what the start screen shows, as a text dump rather than assertions. It resolves the
 * launcher activity from the manifest and builds and resumes it with Robolectric. It then walks
 * the visible view tree under the content view and finally lists the options menu titles.
 */
package ch.fenrivo.smoohscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: the README's start command. Starts the app as Android does (SMApplication, then the
 * launcher activity of the manifest, resumed) and prints what its screen shows.
 */
public class ShowStartScreen extends AppTestSupport {

    @Test
    public void show() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Unlike the base class's open, this gives the activity no window focus.
        Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is null when the activity creates none, so the loop then prints nothing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu item: " + menu.getItem(i).getTitle());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent launch) {
        try {
            // The launch intent names the class only as a string, so it is loaded by name.
            return (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        // ListView is a ViewGroup, so it is tested first; its rows come from the adapter, not from
        // the child views, which may not exist yet.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("list: " + list.getAdapter().getCount() + " rows");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  row: " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof CheckBox) {
            System.out.println("switch: " + ((CheckBox) view).getText() + " ["
                    + (((CheckBox) view).isChecked() ? "x" : " ") + "]");
        } else if (view instanceof ImageButton) {
            System.out.println("image button: " + view.getContentDescription());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("button/text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
