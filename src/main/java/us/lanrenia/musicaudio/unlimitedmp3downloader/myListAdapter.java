/*
 * Binds a list of modelData rows to RecyclerView items, loads each row's image from its v_img
 * address, and reports taps through onclick_Interface. The adapter keeps the caller's list object
 * itself, so changes to that list appear only after the caller notifies the adapter. Each bind
 * sets the title, the id and the optional v_drc label. It then installs a click listener that
 * reads the id and title back from the bound text views.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class myListAdapter extends RecyclerView.Adapter<myListAdapter.myViewHolder> {
    private Context context;
    private List<modelData> arrayList;
    private LayoutInflater layoutInflater;
    TextView txtTitle, txtvID,txtDrc;
    ImageView img;
    onclick_Interface clickInterface;

    public myListAdapter(Context context, List<modelData> arrayList, onclick_Interface clickInterface) {
        this.context = context;
        this.arrayList = arrayList;
        this.clickInterface = clickInterface;


        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @NonNull
    @Override
    public myViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflates the row layout without attaching it to the parent; the holder then caches the
        // row's views.
        View view = LayoutInflater.from(context).inflate(R.layout.lnritem, null);
        return new myViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull myViewHolder holder, int position) {
        final modelData data = arrayList.get(position);
        holder.txtTitle.setText(data.getV_title());
        holder.txtvID.setText(data.getV_id());
        // A v_drc of "0" hides the label completely. Any other value is shown, and VISIBLE is set
        // again because a recycled holder may still be GONE from an earlier row.
        if(data.getV_drc().equals("0"))
            holder.txtDrc.setVisibility(View.GONE);
        else {
            holder.txtDrc.setVisibility(View.VISIBLE);
            holder.txtDrc.setText(data.getV_drc());
        }
        holder.txtTitle.setText(data.getV_title());
        holder.txtvID.setText(data.getV_id());

        // Glide loads the image asynchronously into the recycled ImageView and replaces any
        // earlier request made for that view.
        Glide.with(context).load(data.getV_img()).into(holder.img);


        holder.rlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading from the views instead of from data reports whatever the holder shows at
                // tap time, which is the row bound to it last.
                clickInterface.setitemClick(holder.txtvID.getText().toString(), holder.txtTitle.getText().toString());


            }
        });


    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class myViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle, txtvID,txtDrc;
        RelativeLayout rlt;
        ImageView img;


        /**
         * Each inflated item looks up its views once and reuses them for every later bind.
         */
        public myViewHolder(View itemView) {
            super(itemView);




            txtDrc = itemView.findViewById(R.id.textViewDrc);
            txtTitle = itemView.findViewById(R.id.txtviewTitle);
            txtvID = itemView.findViewById(R.id.textViewVID);
            img = itemView.findViewById(R.id.imgviewItem);
            rlt = itemView.findViewById(R.id.rltitem);


        }
    }

}
