/*
 * Shows a list of songs, each row with a title and a thumbnail, and turns a tap into playing or
 * downloading that song's audio. The tap opens a Play / Download MP3 dialog. Saved preferences
 * then choose one of four background tasks that fetch a converter page or a JSON service for the
 * row's ID and pull out an audio link. Each task's onPostExecute either hands that link to an
 * external player through an ACTION_VIEW intent or queues it with DownloadManager. Tasks share the
 * fields set at tap time (vid_ID, sngTitle, sngPlay, fellBack) and the result lists dataHref,
 * vid_url and vid_typ. A task whose fetch fails starts another task, which reads the ID back from
 * vid_ID.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class adapter extends ArrayAdapter<String> {

    /**
     * Filled from the tapped row just before a task starts. It is read again when that task, or a
     * fallback task, acts, since onPostExecute cannot see the original execute() argument.
     */
    public String vid_ID = "";
    public String sngTitle = "name";
    /**
     * True for the Play choice and false for Download. Each task's onPostExecute branches on it to
     * open a player or to queue a download.
     */
    public boolean sngPlay = false;
    // Set when 320youtube or youtube-mp3.site hands a tap's song to the other, so that it is not
    // handed back.
    boolean fellBack = false;
    /**
     * Links scraped by the most recent task. Each doInBackground replaces this list, and only
     * element 0 is ever acted on.
     */
    ArrayList<String> dataHref;
    /**
     * Parallel lists of link and label, reset in each task's onPreExecute. Index 0 holds the link
     * that gets played or downloaded.
     */
    ArrayList<String> vid_url, vid_typ;
    SharedPreferences sharedPreferences;
    /**
     * These mirror saved preferences and are read again in getView, so these defaults are replaced
     * before any tap is handled.
     */
    String dwn = "yes";
    String playerlocal = "yes";
    String playersite = "3";
    private String url = "";
    /**
     * Per-format links filled by msc_ytGrabberdown and cleared in its onPreExecute, so an earlier
     * request's links never carry over.
     */
    String str144p="", str360p="", str1080p="", str720p="", strMP="";
    private int STORAGE_PERMISSION_CODE = 23;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds only the id of the latest queued download. The completion receiver ignores every other
     * id.
     */
    private long downloadID;
    private final Activity context;
    String[] choices;
    RelativeLayout rltItem;
    TextView txtTitle;
    private ArrayList<String> arraylistID;
    public ArrayList<String> arraylistTitle, arraylistTitletbdy;
    private ArrayList<String> arraylistIcon;
    View rowview;
    MediaPlayer mediaPlayer;


    /**
     * Row count follows arraylistTitle, the list handed to the ArrayAdapter superclass. The icon
     * and ID lists are read at the same position, so they must be at least as long.
     */
    public adapter(Activity context, ArrayList<String> arraylistTitle, ArrayList<String> arraylistIcon, ArrayList<String> arraylistID) {
        super(context, R.layout.lnritem, arraylistTitle);
        this.context = context;
        this.arraylistTitle = arraylistTitle;
        this.arraylistIcon = arraylistIcon;
        this.arraylistID = arraylistID;
    }

    /**
     * Also keeps arraylistTitletbdy, which is used to build direct links when the searchsite
     * preference is "1". With the four-argument constructor this list stays null.
     */
    public adapter(Activity context, ArrayList<String> arraylistTitle, ArrayList<String> arraylistTitletbdy, ArrayList<String> arraylistIcon, ArrayList<String> arraylistID) {
        super(context, R.layout.lnritem, arraylistTitle);
        this.context = context;
        this.arraylistTitle = arraylistTitle;
        this.arraylistIcon = arraylistIcon;
        this.arraylistID = arraylistID;
        this.arraylistTitletbdy = arraylistTitletbdy;
    }

    public void playSong(String url) {
        Uri myUri = Uri.parse(url); // initialize Uri here
        try {
            // The old player is stopped and released before it is replaced, so its native
            // resources are freed and the previous song stops.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setDataSource(context, myUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() is synchronous, so this blocks the calling thread until the source is
            // ready. An IOException from it or from setDataSource is only logged.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; the view passed in is not reused.
        rowview = inflater.inflate(R.layout.lnritem, null, true);
        try {
            // Any registration error is swallowed, so drawing a row never fails on it. The
            // receiver shows a toast when the latest download finishes.
            context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {

        }
        // Preferences are read again for every row, so a changed setting applies to rows drawn
        // after the change.
        sharedPreferences = getContext().getSharedPreferences("Mysharedprefences", Context.MODE_PRIVATE);
        dwn = sharedPreferences.getString("dwn", "yes");
        playerlocal = sharedPreferences.getString("playerlocal", "yes");
        playersite = sharedPreferences.getString("playersite", "3");
        // When the list holds only "Play", the dialog can only report which as 0, so the download
        // branch cannot be reached.
        if (dwn.equals("yes")) {
            choices = new String[]{"Play", "Download MP3"};
        } else {
            choices = new String[]{"Play"};
        }
        rltItem = rowview.findViewById(R.id.rltitem);
        txtTitle = rowview.findViewById(R.id.txtviewTitle);
        ImageView imgItem = rowview.findViewById(R.id.imgviewItem);
        txtTitle.setText(arraylistTitle.get(position));
        Glide.with(context).load(arraylistIcon.get(position)).into(imgItem);
        rltItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(rowview.getContext());
                builder.setTitle("PLEASE SELECT")
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Each new choice resets the fallback guard, so the two scraping
                                // tasks may again hand the song to each other once.
                                fellBack = false;
                                // The 'which' argument contains the index position
                                // of the selected item
                                if (which == 0) {
                                    // A row whose ID is null does nothing on tap.
                                    if (arraylistID.get(position) != null) {
                                        // Without storage permission the system prompt is shown
                                        // and the tap ends there. The user must tap again after
                                        // granting, because the permission callback takes no
                                        // further action.
                                        if (!checkPermission(getContext())) {
                                            requestPermission(context);
                                        } else {
                                            // Stored before the task starts, because fallback
                                            // tasks and msc_ytGrabberdown read the ID from this
                                            // field rather than from an argument.
                                            vid_ID = arraylistID.get(position);
                                            sngTitle = arraylistTitle.get(position);
                                            sngPlay = true;
                                            // playersite picks the source. "1" and any unknown
                                            // value use msc_yt360downAudio, "3" uses
                                            // msc_ytMpSitedown, "4" msc_ytGrabberdown and "5"
                                            // msc_y2ConvertdownAudio. "2" builds a direct link or
                                            // falls through to msc_ytMpSitedown.
                                            if (playersite.equals("1")) {
                                                new msc_yt360downAudio().execute(arraylistID.get(position));
                                            } else if (playersite.equals("2")) {
                                                // With the four-argument constructor
                                                // arraylistTitletbdy is null. get() then throws a
                                                // NullPointerException, and the catch below routes
                                                // the song to msc_ytMpSitedown instead.
                                                try {
                                                    String searchsite = sharedPreferences.getString("searchsite", "1");
                                                    if (searchsite.equals("1")) {
                                                        // If playerlocal is not "yes", this branch ends the
                                                        // tap without any action or message.
                                                        if (playerlocal.equals("yes")) {
                                                            playFromUrl("http://youtubemp3converterapi.xyz/mp3/indird.html?mp3=" + arraylistTitletbdy.get(position) + "-mp3-indir-" + vid_ID + ".mp3");
                                                        }
                                                    } else {
                                                        new msc_ytMpSitedown().execute(arraylistID.get(position));
                                                    }

                                                } catch (Exception e) {
                                                    new msc_ytMpSitedown().execute(arraylistID.get(position));
                                                }
                                            } else if (playersite.equals("3")) {
                                                new msc_ytMpSitedown().execute(arraylistID.get(position));
                                            } else if (playersite.equals("4")) {
                                                // This task takes no argument; it builds its request
                                                // from vid_ID set above.
                                                new msc_ytGrabberdown().execute();
                                            } else if (playersite.equals("5")) {
                                                new msc_y2ConvertdownAudio().execute(arraylistID.get(position));
                                            } else {
                                                new msc_yt360downAudio().execute(arraylistID.get(position));
                                            }
                                        }

                                    }
                                } else {

                                    if (arraylistID.get(position) != null) {
                                        if (!checkPermission(getContext())) {
                                            requestPermission(context);
                                        } else {
                                            vid_ID = arraylistID.get(position);
                                            sngTitle = arraylistTitle.get(position);
                                            sngPlay = false;
                                            // The download route mirrors the play route but is
                                            // keyed on the "dwnsitemsc" preference, which is read
                                            // again for each comparison.
                                            if (sharedPreferences.getString("dwnsitemsc", "1").equals("1")) {
                                                new msc_yt360downAudio().execute(arraylistID.get(position));
                                            } else if (sharedPreferences.getString("dwnsitemsc", "1").equals("2")) {
                                                try {
                                                    String searchsite = sharedPreferences.getString("searchsite", "1");
                                                    if (searchsite.equals("1")) {
                                                        // The row's alternate title serves as both the
                                                        // notification title and the file name, so the saved
                                                        // file is that title plus ".Mp3".
                                                        downloadFromUrl("http://youtubemp3converterapi.xyz/mp3/indird.html?mp3=" + arraylistTitletbdy.get(position) + "-mp3-indir-" + vid_ID + ".mp3", arraylistTitletbdy.get(position) + ".Mp3", arraylistTitletbdy.get(position));
                                                        Toast.makeText(context, "Downloading..", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        new msc_ytMpSitedown().execute(arraylistID.get(position));
                                                    }

                                                } catch (Exception e) {
                                                    new msc_ytMpSitedown().execute(arraylistID.get(position));
                                                }
                                            } else if (sharedPreferences.getString("dwnsitemsc", "1").equals("3")) {
                                                new msc_ytMpSitedown().execute(arraylistID.get(position));
                                            } else if (sharedPreferences.getString("dwnsitemsc", "1").equals("4")) {
                                                new msc_ytGrabberdown().execute();
                                            } else if (sharedPreferences.getString("dwnsitemsc", "1").equals("5")) {
                                                new msc_y2ConvertdownAudio().execute(arraylistID.get(position));
                                            } else {
                                                new msc_yt360downAudio().execute(arraylistID.get(position));
                                            }
                                        }
                                    }
                                }

                            }
                        });
                builder.create().show();
            }
        });
        return rowview;
    }


    /**
     * Resolves an audio link by scraping the first "a.btn.btn-success" href from the 320youtube
     * page for the given id. On network failure it falls back to msc_ytMpSitedown. Of the two, only
     * the first to fail hands the song to the other, so each site is tried once per tap.
     */
    private class msc_yt360downAudio extends AsyncTask<String, Void, String> {
        final StringBuilder builder = new StringBuilder();
        /**
         * Cleared only by an IOException. A page that loads but has no matching link keeps this
         * true and ends with no action and no message.
         */
        boolean siteWorks = true;
        String title;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            dataHref = new ArrayList<>();
            Document doc = null;
            try {
                // The execute() argument is appended to the watch path, with a 15-second timeout.
                doc = Jsoup.connect("https://www.320youtube.com/watch?v=" + params[0]).timeout(15000).get();
                title = doc.title();
                Elements links = doc.select("a.btn.btn-success");
                builder.append(title).append("\n");
                for (Element s : links) {
                    String link = s.attr("href");
                    dataHref.add(link);

                }

            } catch (IOException e) {
                builder.append("Error : ").append(e.getMessage()).append("\n");
                siteWorks = false;
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vid_url = new ArrayList<>();
            vid_typ = new ArrayList<>();
            siteWorks = true;
            // Shown on the UI thread before the fetch and dismissed first thing in onPostExecute,
            // so a fallback task shows its own dialog.
            progressDialog = ProgressDialog.show(context, "Preparing", "Please Wait..");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (siteWorks == false) {
                // fellBack stops the two tasks from handing the song back and forth forever. If
                // msc_ytMpSitedown already handed the song here, this failure ends the tap
                // silently.
                if (!fellBack) {
                    fellBack = true;
                    // vid_ID is used because the execute() argument is not visible in
                    // onPostExecute.
                    new msc_ytMpSitedown().execute(vid_ID);
                }
            } else {

                try {
                    if (dataHref.size() > 0) {
                        // Each listed symbol is removed, then the site suffix. For example, "Song
                        // (Live) | 320YouTube" becomes "Song Live | 320YouTube" and then "Song
                        // Live". Removing '/' also keeps the name from creating subfolders under
                        // Downloads.
                        title = title.replace("?", "");
                        title = title.replace("(", "");
                        title = title.replace(")", "");
                        title = title.replace("[", "");
                        title = title.replace("]", "");
                        title = title.replace("&", "");
                        title = title.replace("$", "");
                        title = title.replace("'", "");
                        title = title.replace("*", "");
                        title = title.replace("=", "");
                        title = title.replace("_", "");
                        title = title.replace("/", "");
                        title = title.replace("%", "");
                        title = title.replace("+", "");
                        title = title.replace("!", "");
                        title = title.replace("@", "");
                        title = title.replace("#", "");
                        title = title.replace(".", "");
                        title = title.replace(" | 320YouTube", "").trim();
                        if (sngPlay) {
                            if (playerlocal.equals("yes")) {
                                playFromUrl(dataHref.get(0));
                            }
                        } else {
                            // The scraped title is passed as both the notification title and the
                            // file name. downloadFromUrl appends ".Mp3" to the file name.
                            downloadFromUrl(dataHref.get(0), title, title);
                            Toast.makeText(context, "Download Starting..", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {

                }
            }


            super.onPostExecute(result);
        }

    }

    /**
     * Scrapes the href of the first "a#toConvert" link and prepends the site root to it. On an
     * IOException it always starts msc_yt360downAudio without touching fellBack, so that task may
     * still fall back once more to msc_ytMpSitedown.
     */
    private class msc_y2ConvertdownAudio extends AsyncTask<String, Void, String> {
        final StringBuilder builder = new StringBuilder();
        boolean siteWorks = true;
        String title;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            dataHref = new ArrayList<>();
            Document doc = null;
            try {
                // The ID is appended to the converter path, with a 10-second timeout.
                doc = Jsoup.connect("http://youtube2convert.com/Converted/" + params[0]).timeout(10000).get();
                title = doc.title();
                Elements links = doc.select("a#toConvert");
                builder.append(title).append("\n");
                for (Element s : links) {
                    String link = s.attr("href");
                    dataHref.add(link);

                }

            } catch (IOException e) {
                builder.append("Error : ").append(e.getMessage()).append("\n");
                siteWorks = false;
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vid_url = new ArrayList<>();
            vid_typ = new ArrayList<>();
            siteWorks = true;
            progressDialog = ProgressDialog.show(context, "Preparing", "Please Wait..");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (siteWorks == false) {
                new msc_yt360downAudio().execute(vid_ID);
            } else {
                // An empty link list ends the tap with no play, download or message.
                if (dataHref.size() > 0) {
                    try {

                        title = title.replace("?", "");
                        title = title.replace("(", "");
                        title = title.replace(")", "");
                        title = title.replace("[", "");
                        title = title.replace("]", "");
                        title = title.replace("&", "");
                        title = title.replace("$", "");
                        title = title.replace("'", "");
                        title = title.replace("*", "");
                        title = title.replace("=", "");
                        title = title.replace("_", "");
                        title = title.replace("/", "");
                        title = title.replace("%", "");
                        title = title.replace("+", "");
                        title = title.replace("!", "");
                        title = title.replace("@", "");
                        title = title.replace("#", "");
                        title = title.replace(".", "");
                        title = title.replace(" | 320YouTube", "").trim();
                        if (sngPlay) {
                            if (playerlocal.equals("yes")) {
                                // The site root is prepended to the scraped href before it is
                                // played or downloaded.
                                playFromUrl("http://youtube2convert.com" + dataHref.get(0));
                            }
                        } else {
                            downloadFromUrl("http://youtube2convert.com" + dataHref.get(0), title, title);
                            Toast.makeText(context, "Download Starting..", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }

            }


            super.onPostExecute(result);
        }

    }

    /**
     * Reads the download link from the onclick attribute of the first "#txt #buttons" element. On
     * network failure it falls back to msc_yt360downAudio, unless that task handed the song here.
     */
    private class msc_ytMpSitedown extends AsyncTask<String, Void, String> {
        final StringBuilder builder = new StringBuilder();
        boolean siteWorks = true;
        String title;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            dataHref = new ArrayList<>();
            Document doc = null;
            try {
                // The ID forms the whole path of the page URL, with a 10-second timeout.
                doc = Jsoup.connect("https://youtube-mp3.site/" + params[0]).timeout(10000).get();
                title = doc.title();
                Elements links = doc.select("#txt #buttons");

                builder.append(title).append("\n");

                boolean first = true;
                // The loop only ever reads links.get(0), and the first flag limits it to one add.
                // The net effect is to take the first match if any exists, and to add nothing when
                // there are no matches.
                for (Element s : links) {
                    if (first) {
                        String link = links.get(0).attr("onclick").replace("o('", "").replace("')", "").replace("http:", "https:");
                        dataHref.add(link);
                        first = false;
                    }

                }

            } catch (IOException e) {
                builder.append("Error : ").append(e.getMessage()).append("\n");
                siteWorks = false;
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vid_url = new ArrayList<>();
            vid_typ = new ArrayList<>();
            siteWorks = true;
            progressDialog = ProgressDialog.show(context, "Preparing", "Please Wait..");
        }

        @Override
        protected void onPostExecute(String result) {

            // On failure the dialog is dismissed here, because the success path dismisses it only
            // after its own work.
            if (!siteWorks) {
                progressDialog.dismiss();
                // Starts msc_yt360downAudio only if that task was not the one that handed the song
                // here.
                if (!fellBack) {
                    fellBack = true;
                    new msc_yt360downAudio().execute(vid_ID);
                }
            } else {
                try {
                    if (dataHref.size() > 0) {
                        title = title.replace("?", "");
                        title = title.replace("(", "");
                        title = title.replace(")", "");
                        title = title.replace("[", "");
                        title = title.replace("]", "");
                        title = title.replace("&", "");
                        title = title.replace("$", "");
                        title = title.replace("'", "");
                        title = title.replace("*", "");
                        title = title.replace("=", "");
                        title = title.replace("_", "");
                        title = title.replace("/", "");
                        title = title.replace("%", "");
                        title = title.replace("+", "");
                        title = title.replace("!", "");
                        title = title.replace("@", "");
                        title = title.replace("#", "");
                        title = title.replace(".", "");
                        // This page's title suffix is removed instead of the other site's, and no
                        // trim follows.
                        title = title.replace(" - Youtube Mp3", "");
                        // An empty link leaves vid_url empty. vid_url.get(0) below then throws,
                        // and the catch ends the tap with no action.
                        if(!dataHref.get(0).equals("")) {
                            vid_url.add(dataHref.get(0));
                            vid_typ.add("Mp3");
                        }
                        String[] opts = new String[vid_url.size()];
                        for (int i = 0; i < vid_url.size(); i++) {
                            opts[i] = vid_typ.get(i);
                        }

                        if (sngPlay) {
                            if (playerlocal.equals("yes")) {
                                playFromUrl(vid_url.get(0));
                            }
                        } else {
                            // The download is named from sngTitle, the row title captured at tap
                            // time, rather than from the scraped page title.
                            downloadFromUrl(vid_url.get(0), sngTitle, sngTitle);
                            Toast.makeText(context, "Download Starting..", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {

                }
                // Runs after the try/catch, so the dialog closes even when an exception was
                // swallowed.
                progressDialog.dismiss();
            }

            super.onPostExecute(result);
        }

    }

    private void playFromUrl(String url) {
        try {
            Uri source = Uri.parse(url);
            // Hand the stream over to an external audio player
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(source, "audio/*");
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Unable to play this song!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write access is checked, as the download path writes to the public Downloads folder.
     */
    private boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(Activity activity) {

        // The request code lets a forwarded permission result be matched to this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

    }

    /**
     * ArrayAdapter has no such callback, so this runs only when something calls it directly. Both
     * outcomes are no-ops, so granting permission does not resume the tapped action.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    // Permission Denied
                }
                break;
        }
    }

    /**
     * The title shows in the notification. fileName gets ".Mp3" appended and is saved under
     * the public Downloads directory. Any failure, including a malformed URI, only shows a toast.
     */
    private void downloadFromUrl(String videoUrl, String title, String fileName){
        try {
            // For a fileName of "Song Live", the file lands at Downloads/Song Live.Mp3 in public
            // external storage.
            Uri uri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(title);
            request.setMimeType("audio/MP3");

            // Lists the file in the system Downloads app.
            request.setVisibleInDownloadsUi(true);

            request.allowScanningByMediaScanner();
            // The notification stays visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".Mp3");
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // Overwrites any earlier id, so only the most recently queued download gets a
            // completion toast.
            downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.
        }catch (Exception e){
            Toast.makeText(getContext(), "Download Error. Please try later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered from getView. The id defaults to -1 when the broadcast carries none, and a
     * mismatch with downloadID is ignored.
     */
    final private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadID == id) {
                Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Asks a JSON info service for the formats of vid_ID and picks one link by format code. A null
     * reply or malformed JSON counts as failure and hands the song to msc_y2ConvertdownAudio.
     */
    private class msc_ytGrabberdown extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        boolean siteWorks=true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            str144p  =  "";
            str360p = "";
            str1080p = "";
            str720p = "";
            strMP = "";
            vid_url = new ArrayList<>();
            vid_typ = new ArrayList<>();
            // The ID comes from the field, since this task takes no arguments.
            url = "https://ytgrabber.glitch.me/info?url=https://www.youtube.com/watch?v="+vid_ID;
            siteWorks = true;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please Wait! LOADING..");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new mainhandler is created per call, and a null reply is treated as failure of the
            // service.
            String jsonStr = new mainhandler().makeServiceCall(url);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray jArr = jsonObj.getJSONArray("formats");
                    // Each recognised itag value is kept in its own field, a repeated itag
                    // overwrites the earlier link, and other values are skipped. An entry missing
                    // "itag" or "url" throws a JSONException, and the whole reply then counts as
                    // failure.
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject json_data = jArr.getJSONObject(i);
                        if (json_data.getString("itag").equals("17")) {
                            str144p = json_data.getString("url");
                        } else if (json_data.getString("itag").equals("18")) {
                            str360p = json_data.getString("url");
                        } else if (json_data.getString("itag").equals("22")) {
                            str720p = json_data.getString("url");
                        } else if (json_data.getString("itag").equals("37")) {
                            str1080p = json_data.getString("url");
                        }else if (json_data.getString("itag").equals("140")) {
                            strMP = json_data.getString("url");
                        }
                    }
                } catch (final JSONException e) {
                    siteWorks=false;
                }
            } else {
                siteWorks=false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            try {
                if(!siteWorks){
                    new msc_y2ConvertdownAudio().execute(vid_ID);
                }else {
                    // Links are queued in the fixed order strMP, 144p, 360p, 1080p, 720p, and only
                    // index 0 is used. For example, a reply with only itag 18 leaves the str360p
                    // link at index 0, and that link is played or downloaded.
                    if(!strMP.equals("")) {
                        vid_url.add(strMP);
                        vid_typ.add("Mp3");
                    }
                    if(!str144p.equals("")) {
                        vid_url.add(str144p);
                        vid_typ.add("Mp4 (144P)");
                    }
                    if(!str360p.equals("")) {
                    vid_url.add(str360p);
                    vid_typ.add("Mp4");
                }
                if(!str1080p.equals("")) {
                    vid_url.add(str1080p);
                    vid_typ.add("Mp4 (1080P)");
                }
                if(!str720p.equals("")) {
                    vid_url.add(str720p);
                    vid_typ.add("Mp4 (720P)");
                }
                    String[] opts = new String[vid_url.size()];
                    for (int i = 0; i < vid_url.size(); i++) {
                        opts[i] = vid_typ.get(i);
                    }

                    // If no known itag was found, vid_url is empty and get(0) throws. The catch
                    // then ends the tap with no message.
                    if (sngPlay) {
                        if (playerlocal.equals("yes")) {
                            playFromUrl(vid_url.get(0));
                        }
                    } else {
                        downloadFromUrl(vid_url.get(0), sngTitle, sngTitle);
                        Toast.makeText(context, "Download Starting..", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {

            }
        }

    }

}
