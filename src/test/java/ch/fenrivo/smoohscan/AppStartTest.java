package ch.fenrivo.smoohscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import ch.fenrivo.smoohscan.gui.SessionListActivity;

import org.junit.Test;

public class AppStartTest extends AppTestSupport {

    @Test
    public void startsFromItsManifestWithTheSessionList() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launch);
        assertEquals(SessionListActivity.class.getName(), launch.getComponent().getClassName());
        SessionListActivity launcher = open(SessionListActivity.class, launch);
        assertTrue(launcher.findViewById(R.id.list).isShown());
    }
}
