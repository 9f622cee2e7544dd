/*
 * Checks in Robolectric how MainActivity shows search results and where a tap on a row leads. Each
 * test gets its activity from testhelper.search, given the search words and then preference key
 * and value pairs, and reads row texts through the text helper. With searchsite "1" the rows go to
 * the ListView through adapter. With any other value they go to the RecyclerView through
 * myListAdapter. With no active network no search runs and a dialog offers the system settings
 * instead.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Finds the view with that id inside a row and reads its text; the cast fails if the id
     * belongs to a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchsite1ShowsListViewRows() throws Exception {
        MainActivity main = testhelper.search("LOVE", "searchsite", "1");
        assertEquals(3, main.listView.getAdapter().getCount());
        assertEquals("Love Story", text(main.listView.getChildAt(0), R.id.txtviewTitle));
        assertEquals("Love Me Do", text(main.listView.getChildAt(1), R.id.txtviewTitle));
        // The tbdy names reach adapter only through its five-argument constructor, which
        // onPostExecute uses only when searchsite is "1".
        assertEquals(Arrays.asList("love-story", "love-me-do", "endless-love"), main.songAdapter.arraylistTitletbdy);

        // Two words narrow the same data to a single row.
        main = testhelper.search("story love", "searchsite", "1");
        assertEquals(1, main.listView.getAdapter().getCount());
    }

    @Test
    public void otherSearchsiteShowsRecyclerViewRows() throws Exception {
        MainActivity main = testhelper.search("love", "searchsite", "2");
        // Any searchsite other than "1" sets no adapter on the ListView, so it stays null while
        // the RecyclerView gets the rows.
        assertNull(main.listView.getAdapter());
        assertEquals(3, main.recyclerView.getAdapter().getItemCount());
        View first = main.recyclerView.getChildAt(0);
        assertEquals("Love Story", text(first, R.id.txtviewTitle));
        assertEquals("lv01ab", text(first, R.id.textViewVID));
        assertEquals("3:56", text(first, R.id.textViewDrc));
        assertEquals(View.VISIBLE, first.findViewById(R.id.textViewDrc).getVisibility());
        View second = main.recyclerView.getChildAt(1);
        assertEquals("lv03ef", text(second, R.id.textViewVID));
        // The rows differ in their duration view: the first shows 3:56, while the second has it
        // GONE rather than just empty.
        assertEquals(View.GONE, second.findViewById(R.id.textViewDrc).getVisibility());
    }

    @Test
    public void offlineSearchShowsDialogWhoseSettingsButtonOpensSettings() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the button skip the search and show the error dialog, which
        // is why songAdapter is still null below.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity main = testhelper.search("love");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(main.songAdapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings screen starts after the click, so the test waits for it; peek leaves the
        // intent in place for getNextStartedActivity.
        testhelper.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void recyclerViewRowTapOpensTheChoiceForThatSong() throws Exception {
        // Without write storage permission the choice would only lead to a permission request, as
        // adapterTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = testhelper.search("love", "searchsite", "2", "playersite", "1", "playerlocal", "yes");
        // The second row is tapped and the played link carries lv03ef, that row's id, so
        // setitemClick must pick the song by its id and not by a fixed position.
        main.recyclerView.getChildAt(1).findViewById(R.id.rltitem).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PLEASE SELECT", shadowOf(choice).getTitle());
        assertEquals(Arrays.asList("Play", "Download MP3"), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        testhelper.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.320youtube.com/file/lv03ef.mp3", play.getDataString());
    }
}
