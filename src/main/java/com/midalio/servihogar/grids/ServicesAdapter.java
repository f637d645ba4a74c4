/*
 * Lists services with price, name, details and picture through a plain BaseAdapter over ItemsName.
 * The constructor stores the context, layout and list, and puts a LayoutInflater into a static
 * field that getView uses to inflate rows when none is recycled. Each bind reads options 0 to 2
 * and the image of the item at that position, clears any missing text, and loads the picture
 * through Picasso. setGridData replaces the list and redraws.
 */
package com.midalio.servihogar.grids;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalio.servihogar.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * set data for services list
 */
public class ServicesAdapter extends BaseAdapter {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<ItemsName> mGridData;
    /**
     * Static, so one inflater serves every instance, and each new adapter overwrites it with one
     * from its own context.
     */
    private static LayoutInflater inflater=null;

    public ServicesAdapter(Context mContext, int layoutResourceId, ArrayList<ItemsName> mGridData) {
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the reference rather than copying the list, so later edits to the passed list show
     * after the next notify.
     */
    public void setGridData(ArrayList<ItemsName> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mGridData.size();
    }

    public ItemsName getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from ArrayList.
        return mGridData.get(position);
    }

    public long getItemId(int position) {
        // Every row reports ID 0, so IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.details = (TextView) row.findViewById(R.id.details);
            holder.price = (TextView) row.findViewById(R.id.pricing);
            holder.imageView = (ImageView) row.findViewById(R.id.serviceImage);
            // These log at error level on every bind, telling inflated rows from recycled ones.
            Log.e("SERVIHOGAR", " services convertView null");
            row.setTag(holder);
        } else {
            Log.e("SERVIHOGAR", " services convertView not null");
            holder = (ViewHolder) row.getTag();
        }

        // Kept on the holder so the bound item travels with the row view.
        holder.item = getItem(position);

        // A null option empties its text, so a reused row keeps nothing of its last item. Option 0
        // is the price, 1 the name and 2 the details.
        if (holder.item.getOption0() != null) {
            holder.price.setText(holder.item.getOption0());
        } else {
            holder.price.setText("");
        }

        if (holder.item.getOption1() != null) {
            holder.name.setText(holder.item.getOption1());
        } else {
            holder.name.setText("");
        }

        if (holder.item.getOption2() != null) {
            holder.details.setText(holder.item.getOption2());
        } else {
            holder.details.setText("");
        }

        // A null or empty image shows noimage, so the reused row's picture does not stay.
        if (holder.item.getImage() != null && !holder.item.getImage().isEmpty())
        {
            Picasso.with(mContext).load(holder.item.getImage()).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(holder.imageView);
        }
        else
        {
            Picasso.with(mContext).load(R.drawable.noimage).into(holder.imageView);
        }



        return row;
    }

    static class ViewHolder
    {
        TextView name;
        TextView details;
        ImageView imageView;
        TextView price;
        ItemsName item;
    }
}
