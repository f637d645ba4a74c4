/*
 * Fills job history rows for a list or grid through an ArrayAdapter of ItemsName. getView inflates
 * a row only when none is recycled, caches its views in a ViewHolder kept as the row's tag, then
 * writes the item's title and options 1 to 3 as HTML and loads its image through Picasso.
 * setGridData swaps the list that getCount and getView read and redraws.
 */
package com.midalio.servihogar.grids;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalio.servihogar.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * set data for jobs history
 */
public class GridHistoryAdapter extends ArrayAdapter<ItemsName> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<ItemsName> mGridData = new ArrayList<>();

    public GridHistoryAdapter(Context mContext, int layoutResourceId, ArrayList<ItemsName> mGridData) {
        // The same list goes to ArrayAdapter, but the count and the rows below come from
        // mGridData.
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    public void setGridData(ArrayList<ItemsName> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        if (row == null) {
            Log.d("items:","null");
            // The cast requires mContext to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.status = (TextView) row.findViewById(R.id.status);
            holder.det1 = (TextView) row.findViewById(R.id.details);
            holder.det2 = (TextView) row.findViewById(R.id.details2);
            holder.imageView = (ImageView) row.findViewById(R.id.grid_item_image);
            // Kept on the row so a recycled row skips the lookups above.
            row.setTag(holder);
        } else {
            Log.d("items:","not null");
            holder = (ViewHolder) row.getTag();
        }

        ItemsName item = mGridData.get(position);
        holder.title.setText(Html.fromHtml(item.getTitle()));
        // Option 1 feeds details, option 2 feeds details2 and option 3 feeds the status line.
        holder.det1.setText(Html.fromHtml(item.getOption1()));
        holder.det2.setText(Html.fromHtml(item.getOption2()));
        holder.status.setText(Html.fromHtml(item.getOption3()));

        // An empty image shows noimage, so a reused row drops its previous picture (and any load
        // still on its way). The image must be non-null.
        if (!item.getImage().equalsIgnoreCase("")) {
            // The spinner shows while loading, and noimage shows if the load fails.
            Picasso.with(mContext).load(item.getImage()).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(holder.imageView);
        } else {
            Picasso.with(mContext).load(R.drawable.noimage).into(holder.imageView);
        }

        return row;
    }

    /**
     * Static and holding only view references, so it keeps no hold on the adapter.
     */
    static class ViewHolder
    {
        TextView title;
        TextView status;
        TextView det1;
        TextView det2;
        ImageView imageView;
    }
}
