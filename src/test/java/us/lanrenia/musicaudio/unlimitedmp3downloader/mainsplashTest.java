/*
 * Checks how mainsplash reacts to the settings JSON it fetches when it starts: which activities it
 * opens, what it stores in Mysharedprefences, and when it shows its image instead. testhelper
 * prepares the server's reply before start is called: settings takes key and value pairs, and post
 * takes a raw body. start builds the activity and waits for the fetch to end. started empties the
 * record of started intents and returns them in order, so each check sees only what happened since
 * the previous call.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class mainsplashTest {
    /**
     * The short class name of the intent that opens the main screen, as started returns it.
     */
    static final String MAIN = ".MainActivity";
    /**
     * How a store link appears in started: the view action followed by the app's market URI.
     */
    static final String STORE = Intent.ACTION_VIEW + " market://details?id=us.lanrenia.musicaudio.unlimitedmp3downloader";

    /** Starts the launcher activity and waits until its settings fetch has ended on some screen. */
    private mainsplash start() throws InterruptedException {
        mainsplash splash = Robolectric.buildActivity(mainsplash.class).setup().get();
        // The fetch has ended once the splash is finishing or its progress view is no longer
        // visible.
        testhelper.await(() -> splash.isFinishing() || splash.prgs.getVisibility() != View.VISIBLE);
        return splash;
    }

    /** What the activity has started, in order: the class that an intent opens, or its data. */
    private static List<String> started(mainsplash splash) {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(splash).getNextStartedActivity()) != null; ) {
            // Intents with a component become short class names; all others become action and
            // data, as in STORE.
            started.add(0, intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString());
        }
        return started;
    }

    /** Checks that the splash shows its image, with the close button as given, and opened nothing. */
    private static void assertImageShown(mainsplash splash, int closeVisibility) {
        assertEquals(View.VISIBLE, splash.img.getVisibility());
        assertEquals(closeVisibility, splash.imgButtonClose.getVisibility());
        // Also empties the record, so later checks in the same test start from nothing.
        assertEquals(Collections.emptyList(), started(splash));
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Mysharedprefences", Context.MODE_PRIVATE);
    }

    @Test
    public void plainSettingsAreStoredAndOpenMainActivity() throws Exception {
        testhelper.settings("playersite", "4", "dwnsitemsc", "5", "searchsite", "2");
        assertEquals(Arrays.asList(MAIN), started(start()));
        assertEquals("4", preferences().getString("playersite", null));
        assertEquals("5", preferences().getString("dwnsitemsc", null));
        assertEquals("2", preferences().getString("searchsite", null));
        // These settings store playerlocal as yes.
        assertEquals("yes", preferences().getString("playerlocal", null));
    }

    @Test
    public void serverDownOrBadJsonOpensMainActivity() throws Exception {
        // An empty body and a cut-off JSON both still lead to MainActivity.
        testhelper.post("");
        assertEquals(Arrays.asList(MAIN), started(start()));
        testhelper.post("{\"app\":[{\"pacpagename\":");
        assertEquals(Arrays.asList(MAIN), started(start()));
    }

    @Test
    public void emptyCoreFieldStoresDefaults() throws Exception {
        // An empty src leaves playersite and searchsite at 1 and playerlocal at no, whatever else
        // was sent.
        testhelper.settings("src", "", "playersite", "4", "searchsite", "2", "ads", "yes");
        assertEquals(Arrays.asList(MAIN), started(start()));
        assertEquals("1", preferences().getString("playersite", null));
        assertEquals("no", preferences().getString("playerlocal", null));
        assertEquals("1", preferences().getString("searchsite", null));
    }

    @Test
    public void directOpensMainActivityAndStore() throws Exception {
        testhelper.settings("direct", "yes", "ads", "yes");
        // direct opens the main screen and then the store, in that order.
        assertEquals(Arrays.asList(MAIN, STORE), started(start()));
    }

    @Test
    public void updateShowsImageWhoseTapOpensOnlyTheStore() throws Exception {
        testhelper.settings("update", "yes", "ads", "yes");
        mainsplash splash = start();
        // An update shows the image with its close button invisible, so it cannot be skipped.
        assertImageShown(splash, View.INVISIBLE);
        splash.img.performClick();
        assertEquals(Arrays.asList(STORE), started(splash));
    }

    @Test
    public void forcedUpdateOnlyAboveTheAppsVersion() throws Exception {
        // Version 2 is above the app's version, so the image shows and a tap opens the main screen
        // and the store; version 1 goes straight to the main screen.
        testhelper.settings("updatemyapp", "yes", "version", "2");
        mainsplash splash = start();
        assertImageShown(splash, View.INVISIBLE);
        splash.img.performClick();
        assertEquals(Arrays.asList(MAIN, STORE), started(splash));

        testhelper.settings("updatemyapp", "yes", "version", "1");
        assertEquals(Arrays.asList(MAIN), started(start()));
    }

    @Test
    public void adShowsImageWithCloseButton() throws Exception {
        testhelper.settings("ads", "yes");
        mainsplash splash = start();
        assertImageShown(splash, View.VISIBLE);
        // Closing the ad opens only MainActivity, while tapping the image below opens the store as
        // well.
        splash.imgButtonClose.performClick();
        assertEquals(Arrays.asList(MAIN), started(splash));

        // A fresh splash is needed for the image tap because the first one is closed.
        splash = start();
        splash.img.performClick();
        assertEquals(Arrays.asList(MAIN, STORE), started(splash));
    }
}
