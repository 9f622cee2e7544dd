/*
 * Exercises adapter's play and download paths from the main screen. choose searches, taps the
 * first row, picks Play (0) or Download MP3 (1) and waits for the dialog to close. The tests then
 * read the started intent or the DownloadManager requests. The preferences given with each search
 * choose the source: playersite for Play and dwnsitemsc for downloads. playerlocal, dwn and
 * searchsite change what the choice offers and does. LINKS holds the link each source gives for
 * the first row's song, indexed by source number.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class adapterTest {
    /** Each source's link for the song lv01ab, by source number. */
    static final String[] LINKS = {null,
            "https://www.320youtube.com/file/lv01ab.mp3",
            "http://youtubemp3converterapi.xyz/mp3/indird.html?mp3=love-story-mp3-indir-lv01ab.mp3",
            "https://youtube-mp3.site/file/lv01ab.mp3",
            "https://ytgrabber.glitch.me/file/lv01ab.m4a",
            "http://youtube2convert.com/file/lv01ab.mp3"};

    /**
     * Write permission is what a download needs; read permission alone only leads to a request, as
     * withoutStoragePermissionItIsOnlyRequested shows.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Searches words on the main screen, taps its first row, picks item which of the choice and
     * waits until the sources' tasks have ended.
     */
    private static MainActivity choose(String words, int which, String... preferences) throws InterruptedException {
        MainActivity main = testhelper.search(words, preferences);
        // A search gives an adapter to only one of the two views, depending on searchsite, so a
        // null ListView adapter means the rows are in the RecyclerView.
        if (main.listView.getAdapter() != null) {
            main.listView.getChildAt(0).findViewById(R.id.rltitem).performClick();
        } else {
            main.recyclerView.getChildAt(0).findViewById(R.id.rltitem).performClick();
        }
        // Index 0 is Play and 1 is Download MP3, in the order the choice lists them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // The sources' tasks are known to have ended once the latest dialog has closed.
        testhelper.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    private static String played(MainActivity main) {
        // Reads and removes the newest start, so each call gets a fresh intent.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        return play.getDataString();
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void playThroughEachSource() throws Exception {
        grantStorage();
        // Runs a new search for each source; the source numbers 1 to 5 are the LINKS indexes.
        for (int site = 1; site <= 5; site++) {
            MainActivity main = choose("love", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "" + site);
            assertEquals(LINKS[site], played(main));
        }
    }

    @Test
    public void downloadThroughEachSource() throws Exception {
        grantStorage();
        // Source 2 stands apart: its title and file name come from the tbdy name, while the others
        // use the song title with .Mp3 added for the file.
        String[] titles = {null, "Love Story", "love-story.Mp3", "Love Story", "Love Story", "Love Story"};
        String[] files = {null, "Love Story.Mp3", "love-story.Mp3", "Love Story.Mp3", "Love Story.Mp3", "Love Story.Mp3"};
        for (int site = 1; site <= 5; site++) {
            choose("love", 1, "searchsite", "1", "dwnsitemsc", "" + site);
            // Requests pile up across the loop, so the request for source n is at index n-1.
            DownloadManager.Request request = downloads().getRequest(site - 1);
            assertEquals(LINKS[site], shadowOf(request).getUri().toString());
            assertEquals(titles[site], shadowOf(request).getTitle());
            Uri file = shadowOf(request).getDestination();
            // Compares only the last two path segments, the Downloads folder and the file name, so
            // the storage root does not matter.
            assertEquals(Environment.DIRECTORY_DOWNLOADS + "/" + files[site], file.getPathSegments().get(file.getPathSegments().size() - 2) + "/" + file.getLastPathSegment());
            // Source 2 shows its own toast text.
            assertEquals(site == 2 ? "Downloading.." : "Download Starting..", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failingSourceFallsBackToTheNext() throws Exception {
        grantStorage();
        // Endless Love is not on 320youtube (1), which hands it to youtube-mp3.site (3).
        assertEquals("https://youtube-mp3.site/file/lv02cd.mp3",
                played(choose("endless", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "1")));
        // Love Me Do is on neither youtube-mp3.site (3) nor ytgrabber (4): 3 falls back to 1, 4 to 5.
        assertEquals("https://www.320youtube.com/file/lv03ef.mp3",
                played(choose("love me", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "3")));
        assertEquals("http://youtube2convert.com/file/lv03ef.mp3",
                played(choose("love me", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "4")));
        // Summer Rain is not on youtube2convert (5), which hands it to 320youtube (1).
        assertEquals("https://www.320youtube.com/file/rn04gh.mp3",
                played(choose("summer", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "5")));
        // The direct source (2) needs the tbdy names of the ListView rows; otherwise 3 is used.
        assertEquals("https://youtube-mp3.site/file/lv01ab.mp3",
                played(choose("love", 0, "searchsite", "2", "playerlocal", "yes", "playersite", "2")));
        // Night Drive is on neither 320youtube (1) nor youtube-mp3.site (3): each is tried once.
        MainActivity main = choose("night", 0, "searchsite", "1", "playerlocal", "yes", "playersite", "1");
        // Both sources failed, so the progress dialog closed and nothing was played.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutStoragePermissionItIsOnlyRequested() throws Exception {
        // Reading alone is not enough: a download writes to the Downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Play and Download from source 2 both run into the permission check.
        for (int which = 0; which <= 1; which++) {
            MainActivity main = choose("love", which, "searchsite", "1", "playerlocal", "yes", "playersite", "2", "dwnsitemsc", "2");
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            // The request is the only start: one intent with the request action and nothing after
            // it.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Neither pass queued a download.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void dwnNoLeavesPlayAlone() throws Exception {
        MainActivity main = testhelper.search("love", "searchsite", "1", "dwn", "no");
        main.listView.getChildAt(0).findViewById(R.id.rltitem).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // With dwn set to no, the choice offers only Play.
        assertEquals(Arrays.asList("Play"), Arrays.asList(shadowOf(choice).getItems()));
    }

    @Test
    public void playerlocalNoPlaysNothing() throws Exception {
        grantStorage();
        for (String site : new String[]{"1", "2"}) {
            // With playerlocal set to no, choosing Play from either source starts no activity.
            MainActivity main = choose("love", 0, "searchsite", "1", "playerlocal", "no", "playersite", site);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void downloadErrorAndCompletion() throws Exception {
        grantStorage();
        // A file where the Downloads folder should be makes the request fail.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadsFolder.delete();
        downloadsFolder.createNewFile();
        choose("love", 1, "searchsite", "1", "dwnsitemsc", "2");
        // The failure shows the error toast and queues no request.
        assertTrue(ShadowToast.showedToast("Download Error. Please try later!"));
        assertEquals(0, downloads().getRequestCount());

        // With the folder freed again, a download through source 3 is queued.
        downloadsFolder.delete();
        MainActivity main = choose("love", 1, "searchsite", "1", "dwnsitemsc", "3");
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A completion for id 7 is not this download, so no toast appears; id 0, sent next, gives
        // the completion toast.
        main.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // The receiver runs on the main looper, so the looper is idled before the toast is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("Download Completed"));
        main.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playSonggPlaysInProcess() throws Exception {
        MainActivity main = testhelper.search("love");
        for (String link : new String[]{LINKS[1], LINKS[3]}) {
            // Robolectric's MediaPlayer needs media info for each data source, here 1000 ms long
            // with no preparation delay, or it cannot prepare that link.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(link)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // playSong is called directly, which skips the choice dialog and the sources.
        main.songAdapter.playSong(LINKS[1]);
        MediaPlayer first = main.songAdapter.mediaPlayer;
        assertTrue(first.isPlaying());
        main.songAdapter.playSong(LINKS[3]);
        // A second song moves the first player to END and plays the new link in a fresh player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(main.songAdapter.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(main, Uri.parse(LINKS[3])), shadowOf(main.songAdapter.mediaPlayer).getDataSource());
    }
}
