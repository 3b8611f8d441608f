/*
 * Checks the launcher screen under Robolectric: its title, the three rows its list adapter holds,
 * the activity each row's tap starts, and Up navigation from the About screen back to the
 * launcher.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher lists the three screens, a tap opens one, Up from it returns to the launcher. */
    @Test
    public void listsScreensOpensTappedOneAndUpReturns() {
        // setup() drives the activity through create, start and resume, so the list and its
        // adapter exist before they are read.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals("Mivorio Radio", launcher.getTitle().toString());
        ListAdapter rows = launcher.list.getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("Radio 226947", rows.getItem(0));
        assertEquals("Radio 226948", rows.getItem(1));
        assertEquals("About", rows.getItem(2));

        String[] opened = new String[3];
        for (int i = 0; i < 3; i++) {
            // A null view is enough here, with position and id both i. Each tap queues one started
            // intent, and getNextStartedActivity removes the oldest one, so reading it right after
            // each click pairs every intent with its row.
            launcher.list.performItemClick(null, i, i);
            opened[i] = shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
        }
        assertEquals("com.mivorio.dev535138.app780636.Radio226947", opened[0]);
        assertEquals("com.mivorio.dev535138.app780636.Radio226948", opened[1]);
        assertEquals(Html84065.class.getName(), opened[2]);

        // The About screen is built from an intent that names the class the third row started, so
        // the checks below cover the screen that row really opens.
        Html84065 screen = Robolectric.buildActivity(Html84065.class,
                new Intent().setClassName(launcher, opened[2])).setup().get();
        assertEquals("About", screen.getTitle().toString());
        // Up is shown on the child screen but not on the launcher, which is where Up leads.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue((launcher.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

        // Clicking android.R.id.home acts as the Up button. The screen must start the launcher
        // with CLEAR_TOP and finish itself, so the existing launcher is brought back instead of a
        // second one being stacked.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
