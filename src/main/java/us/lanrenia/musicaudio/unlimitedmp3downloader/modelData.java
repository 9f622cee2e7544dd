/*
 * Holds one list row's four strings (title, id, image address and v_drc), set through the
 * constructor or the setters.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

public class modelData {
    /**
     * myListAdapter calls equals on v_drc and hides its label when the value is "0", so v_drc must
     * not be null when a row is bound.
     */
    private String v_title,v_id,v_img,v_drc;


    public modelData() {
    }

    public modelData( String v_title, String v_id, String v_img,String v_drc) {
        this.v_title = v_title;
        this.v_id = v_id;
        this.v_img = v_img;
        this.v_drc = v_drc;
    }
    public String getV_drc() {
        return v_drc;
    }

    public void setV_drc(String v_drc) {
        this.v_drc = v_drc;
    }

    public String getV_title() {
        return v_title;
    }

    public void setV_title(String v_title) {
        this.v_title = v_title;
    }

    public String getV_id() {
        return v_id;
    }

    public void setV_id(String v_id) {
        this.v_id = v_id;
    }

    public String getV_img() {
        return v_img;
    }

    public void setV_img(String v_img) {
        this.v_img = v_img;
    }
}
