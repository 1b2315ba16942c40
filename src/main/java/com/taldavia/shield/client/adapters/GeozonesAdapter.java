/*
 * Lists geozones by name in a RecyclerView, with one item_geozone row each. Taps on the row and on
 * its options button both go to one OnClickListener with the tapped view and the row position, so
 * the receiver tells them apart by the view. setGeozones swaps the list and redraws every row.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.interfaces.OnClickListener;
import com.taldavia.shield.client.models.Geozone;

import java.util.List;

public class GeozonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    public static final String TAG = GeozonesAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Kept by reference as passed in; a null list shows zero rows.
     */
    private List<Geozone> mGeozones;
    private OnClickListener mListener;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private OnClickListener mListener;
        public TextView mName;
        public Button mOptions;

        public ViewHolder(View itemView, OnClickListener listener)
        {
            super(itemView);
            mListener = listener;
            mName = (TextView)itemView.findViewById(R.id.textNameGeozone);
            mOptions = (Button)itemView.findViewById(R.id.buttonOptionsGeozone);
            itemView.setOnClickListener(this);
            mOptions.setOnClickListener(this);
        }

        /**
         * Both the row and mOptions use this handler; the position is read at tap time with
         * getLayoutPosition rather than stored at bind.
         */
        @Override
        public void onClick(View v)
        {
            if (mListener != null)
            {
                mListener.onClick(v, getLayoutPosition());
            }
        }
    }

    public GeozonesAdapter(Context context, List<Geozone> geozones, OnClickListener listener)
    {
        this.mContext = context;
        this.mGeozones = geozones;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return new ViewHolder(inflater.inflate(R.layout.item_geozone, viewGroup, false), mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int i)
    {
        Geozone geozone = mGeozones.get(i);
        ViewHolder holder = (ViewHolder) vHolder;
        holder.mName.setText(geozone.getName());
    }

    @Override
    public int getItemCount() {
        return mGeozones != null ? mGeozones.size() : 0 ;
    }

    /**
     * Accepts null, which empties the list; notifyDataSetChanged rebinds all rows.
     */
    public void setGeozones(List<Geozone> geozones)
    {
        mGeozones = geozones;
        notifyDataSetChanged();
    }
}
