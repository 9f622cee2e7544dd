/*
 * Drives the app interactively in Robolectric. main wraps the single start test in JUnitCore so
 * that it runs as a plain program. start reads one command per line, acts on the dialog or screen
 * that root picks, and then calls settle. Between commands settle holds the state: it runs the
 * main looper until the printed views stop changing, then reports started intents, new toasts and
 * new download requests. The toasts and downloads counters make sure each toast and request is
 * printed once. find, click and show walk the same view tree and skip views that are not shown.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start, not a test: runs the launcher activity mainsplash in Robolectric as a device
 * would, prints each screen that the app shows and what it starts, and takes a user's input, a
 * line each, from standard input:
 *   type WORDS   types into the screen's text field
 *   click TEXT   taps the button, row, dialog item or image that shows TEXT (or has that id)
 *   allow        grants the permission that the app asked for
 *   quit         stops (as does the end of the input)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    /**
     * Replaced by a newly built MainActivity when settle sees the current screen start one.
     */
    Activity screen;
    /**
     * How many toasts and download requests have already been printed; settle goes on from these
     * indexes.
     */
    int toasts, downloads;
    /**
     * Permissions from the last request, null until the app asks; while null, allow falls through
     * to the help line.
     */
    String[] asked;

    /**
     * Exits with 0 only when the start test passed, after printing the trace of each failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup takes the splash through create, start and resume before the first settle.
        screen = Robolectric.buildActivity(mainsplash.class).setup().get();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops at the end of input or at a line that is exactly quit once trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // A space is appended so that split always gives two parts: "allow" becomes "allow"
            // and "", and "type red rose" becomes "type" and "red rose ".
            String[] command = (line.trim() + " ").split(" ", 2);
            System.out.println("> " + line.trim());
            // Text goes into the first shown EditText under root, so while a dialog shows, only
            // its fields are searched.
            if (command[0].equals("type") && find(root(), EditText.class, null) != null) {
                ((EditText) find(root(), EditText.class, null)).setText(command[1].trim());
            } else if (command[0].equals("click") && find(root(), View.class, command[1].trim()) != null) {
                // A text match ignores case, while an id name must match exactly, as find checks.
                click(find(root(), View.class, command[1].trim()));
            } else if (command[0].equals("allow") && asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            } else {
                // Unknown commands, and commands whose target is missing, end here; settle still
                // runs afterwards.
                System.out.println("nothing to do: type WORDS, click TEXT, allow or quit");
            }
            settle();
        }
    }

    /** The showing dialog's views, else the screen's. */
    private View root() {
        // Only the latest dialog is looked at; once it is dismissed the screen is used even if an
        // older dialog is still up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
    }

    /** The first shown view of that type whose text, description or id name is text (any, if null). */
    private static View find(View view, Class<?> type, String text) {
        // A hidden view hides its whole subtree, so the search does not go below it.
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equalsIgnoreCase(label(view)) || text.equals(name(view)))) {
            return view;
        }
        // Depth-first through the children in order, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view, or the row or list item that holds it. */
    private static void click(View view) {
        // Walks up from the view through its parents and taps the first one that has a click
        // listener.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            // A row inside an AdapterView has no listener of its own, so the tap goes through the
            // list and its item click listener runs instead.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // The position comes from the list and not from the child index, so it matches the
                // adapter's data.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    private static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Views without text, such as image buttons, are matched by content description; with none
        // set, the label is the empty string.
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    private static String name(View view) {
        // Views without an id (NO_ID is -1) get an empty name, so no resource lookup is made for
        // them.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    /** Runs the app until it has been still for a second, then prints what it did and shows. */
    private void settle() throws Exception {
        // Runs at most 300 passes of 100 ms, about 30 seconds, and stops after 10 unchanged passes
        // in a row, about one second of stillness.
        String last = "";
        for (int i = 0, still = 0; i < 300 && still < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            String now = show(root());
            // A showing ProgressDialog counts as busy even when the text has not changed, which
            // gives background fetches time to finish.
            boolean busy = ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
            still = now.equals(last) && !busy ? still + 1 : 0;
            last = now;
        }
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity returns the newest start first, so each intent is inserted at
        // index 0 to print them in the order they were started.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            // Only MainActivity is actually built, from the started intent, and it becomes the
            // screen; other intents are only printed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                System.out.println("opens MainActivity");
                screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The app's permission request shows up as a started intent with this action; its
                // permissions are kept for allow.
                asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
                System.out.println("asks for the permission " + String.join(", ", asked) + " (type allow to grant it)");
            } else {
                System.out.println("starts " + intent.getAction() + " " + intent.getDataString() + (intent.getType() == null ? "" : " (" + intent.getType() + ")"));
            }
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read from its shadow by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Requests are indexed in the order they were made, so counting on from downloads prints
        // only the new ones.
        for (; downloads < shadowOf(manager).getRequestCount(); downloads++) {
            DownloadManager.Request request = shadowOf(manager).getRequest(downloads);
            System.out.println("download " + shadowOf(request).getUri() + " titled \"" + shadowOf(request).getTitle() + "\" to " + shadowOf(request).getDestination().getPath());
        }
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : "") + " ==");
        System.out.print(show(screen.getWindow().getDecorView()));
        // When a dialog is on top, both trees are printed, the screen's first.
        if (root() != screen.getWindow().getDecorView()) {
            System.out.println("-- dialog --");
            System.out.print(show(root()));
        }
    }

    /** The shown views' texts, buttons and images, a line each; a list row on one line. */
    private static String show(View view) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Direct children of an AdapterView or RecyclerView count as rows.
        boolean inList = view.getParent() instanceof AdapterView || view.getParent() instanceof RecyclerView;
        if (view instanceof EditText) {
            // A field shows its current text and then its hint in parentheses.
            text.append("[field: ").append(label(view)).append("] (").append(((EditText) view).getHint()).append(")\n");
        } else if (view instanceof Button) {
            text.append("[").append(label(view)).append("]\n");
        } else if (view instanceof TextView && label(view).length() > 0) {
            text.append(label(view)).append("\n");
        } else if (view instanceof ImageView) {
            // An image shows its id name and the class of its drawable, or empty if it has none;
            // image buttons also add their description.
            text.append(view instanceof ImageButton ? "[image button " : "(image ").append(name(view)).append(": ")
                    .append(((ImageView) view).getDrawable() == null ? "empty" : ((ImageView) view).getDrawable().getClass().getSimpleName())
                    .append(view instanceof ImageButton ? ", " + label(view) + "]\n" : ")\n");
        } else if (view instanceof ProgressBar) {
            text.append("(progress)\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(show(((ViewGroup) view).getChildAt(i)));
        }
        // A row's lines are joined with " | " into one line that starts with [row].
        return inList ? "[row] " + text.toString().trim().replace("\n", " | ") + "\n" : text.toString();
    }
}
