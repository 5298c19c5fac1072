package ch.fenrivo.smoohscan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import ch.fenrivo.connection.ConnectionManager;
import ch.fenrivo.mdns.discoveryThing;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: the app is started by Robolectric from its manifest before each test; after
 * it, what the app keeps in static singletons is closed, so the next start begins afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    private SMApplication restarted;

    protected SMApplication app() {
        return restarted != null ? restarted : (SMApplication) RuntimeEnvironment.getApplication();
    }

    /** Stops the running app and starts it anew on the same device, as after a restart. */
    protected void restartApp() throws Exception {
        stopApp();
        SMApplication next = new SMApplication();
        java.lang.reflect.Method attach = android.content.ContextWrapper.class
                .getDeclaredMethod("attachBaseContext", android.content.Context.class);
        attach.setAccessible(true);
        attach.invoke(next, RuntimeEnvironment.getApplication().getBaseContext());
        restarted = next;
        next.onCreate();
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds, for up to
     * 30 seconds (mDNS withdraws a service within about 11 s).
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the notification centre's worker deliver what is queued, then runs the UI. */
    protected static void settle() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return open(expected, next);
    }

    private static ActivityController<?> focused;

    /** Opens the activity on top: it takes the window focus from the one opened before. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (focused != null) {
            focused.windowFocusChanged(false);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        focused = controller;
        return controller.get();
    }

    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopApp() throws Exception {
        focused = null;
        discoveryThing discovery = (discoveryThing) field(app(), "mDiscoverThing");
        discovery.join(10000);
        discovery.teardown();
        // screens and managers of this test stop listening, so none of them takes the next test's
        // notifications
        ((java.util.List<?>) field(SMNotificationCenter.getInstance(), "listeners")).clear();
        ConnectionManager manager = (ConnectionManager) field(app(), "mConnectionManager");
        Object connection = field(manager, "mCurrentConnection");
        if (connection != null) {
            ((ch.fenrivo.connection.Connection) connection).disconnect();
        }
        closeDatabase();
    }

    /** Closes the factory's database; the next getInstance opens it again. */
    protected static void closeDatabase() throws Exception {
        Field instance = SMManagedObjectFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object factory = instance.get(null);
        if (factory != null) {
            ((android.database.sqlite.SQLiteOpenHelper) field(factory, "db")).close();
            instance.set(null, null);
        }
    }
}
