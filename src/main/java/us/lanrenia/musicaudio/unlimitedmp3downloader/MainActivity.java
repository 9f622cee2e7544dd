package us.lanrenia.musicaudio.unlimitedmp3downloader;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen: searches songs on the app's server and shows them as adapter rows in the ListView,
 * or, unless the setting "searchsite" is "1", as myListAdapter rows in the RecyclerView.
 */
public class MainActivity extends AppCompatActivity implements onclick_Interface {
    EditText edtSearch;
    Button btnSearch;
    ListView listView;
    RecyclerView recyclerView;
    SharedPreferences sharedPreferences;
    controlNetwork network;
    /**
     * songAdapter is made in both branches of onPostExecute, so setitemClick can use it even when
     * only the RecyclerView shows rows. It stays null until the first search ends.
     */
    adapter songAdapter;
    /**
     * The four string lists run in parallel: index i of each belongs to the same song, and
     * arraylistID.indexOf maps an id back to that index.
     */
    ArrayList<String> arraylistTitle, arraylistTitletbdy, arraylistIcon, arraylistID;
    ArrayList<modelData> arrayList;
    /**
     * Expected to return JSON holding an "items" array of objects with the string fields "title",
     * "tbdy", "id", "img" and "drc"; the URL-encoded words follow.
     */
    private String url = "https://config-server.example/search.php?q=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // mainsplash stores the server's settings under this file name, so the name must match
        // there.
        sharedPreferences = getSharedPreferences("Mysharedprefences", MODE_PRIVATE);
        network = new controlNetwork(this);

        edtSearch = findViewById(R.id.editTextSearch);
        btnSearch = findViewById(R.id.buttonSearch);
        listView = findViewById(R.id.listView);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, no search runs and songAdapter keeps its earlier value (null before any
                // search).
                if (network.isNetworkConnected()) {
                    // Each tap starts a new task. onPreExecute replaces the lists, so rows from an
                    // earlier search are never mixed in.
                    new searchgetData().execute(edtSearch.getText().toString());
                } else {
                    network.createNetErrorDialog();
                }
            }
        });
    }

    /**
     * A tapped RecyclerView row opens the choice of adapter for that song, as its own row would.
     */
    @Override
    public void setitemClick(String v_id, String title) {
        // The ListView row is built afresh (null convertView) only to run its click listener. The
        // ListView serves as parent even when it has no adapter.
        songAdapter.getView(arraylistID.indexOf(v_id), null, listView).findViewById(R.id.rltitem).performClick();
    }

    /**
     * Searches off the main thread; the lists filled here are shown in onPostExecute.
     */
    private class searchgetData extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lists are made on the main thread before doInBackground adds to them. The
            // adapters already set keep the old lists.
            arraylistTitle = new ArrayList<>();
            arraylistTitletbdy = new ArrayList<>();
            arraylistIcon = new ArrayList<>();
            arraylistID = new ArrayList<>();
            arrayList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... words) {
            try {
                // A null response leaves the lists empty; a parse error ends them at the item before.
                String jsonStr = new mainhandler().makeServiceCall(url + URLEncoder.encode(words[0], "UTF-8"));
                if (jsonStr != null) {
                    JSONArray items = new JSONObject(jsonStr).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itm = items.getJSONObject(i);
                        modelData row = new modelData(itm.getString("title"), itm.getString("id"), itm.getString("img"), itm.getString("drc"));
                        // tbdy is read before any list is added to, so an item missing a field
                        // adds nothing and the five lists stay the same length.
                        arraylistTitletbdy.add(itm.getString("tbdy"));
                        arraylistTitle.add(row.getV_title());
                        arraylistIcon.add(row.getV_img());
                        arraylistID.add(row.getV_id());
                        arrayList.add(row);
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // adapter's direct source needs the tbdy names, which only the five-argument
            // constructor takes; it is used when "searchsite" is "1".
            if (sharedPreferences.getString("searchsite", "1").equals("1")) {
                songAdapter = new adapter(MainActivity.this, arraylistTitle, arraylistTitletbdy, arraylistIcon, arraylistID);
                listView.setAdapter(songAdapter);
            } else {
                // This adapter is never set on the ListView. It only builds rows for setitemClick.
                songAdapter = new adapter(MainActivity.this, arraylistTitle, arraylistIcon, arraylistID);
                recyclerView.setAdapter(new myListAdapter(MainActivity.this, arrayList, MainActivity.this));
            }
        }
    }
}
