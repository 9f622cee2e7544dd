/*
 * Callback contract for handing back a finished list of strings.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import java.util.ArrayList;

public interface asyncJson {
    void processFinish(ArrayList<String> output);
}
