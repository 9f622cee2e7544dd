package us.lanrenia.musicaudio.unlimitedmp3downloader;

public interface onclick_Interface {
    /**
     * Receives the id and title of the tapped row.
     */
    void setitemClick(String v_id, String title);//when  click v_id
}
