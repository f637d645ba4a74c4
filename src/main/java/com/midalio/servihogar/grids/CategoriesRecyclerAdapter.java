/*
 * Lists category rows in a RecyclerView and turns a tap on a row into the current sector choice.
 * Binding stores each item's ID as the tag of its name view. A tap copies that tag and the shown
 * text into DataModel, asks NewCustomersHomeActivity to list and download services, saves the ID
 * in the tapped holder's ThisId and rebinds every row. A row is drawn active only on a bind where
 * its holder's ThisId equals the item's ID, and that bind clears ThisId.
 */
package com.midalio.servihogar.grids;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.views.NewCustomersHomeActivity;

import java.util.ArrayList;

public class CategoriesRecyclerAdapter extends RecyclerView.Adapter<CategoriesRecyclerAdapter.ViewHolder> {
    /**
     * Holds the caller's list itself, so the rows follow that list, and getItemCount reads its
     * size.
     */
    private ArrayList<ItemsName> data = new ArrayList<>();
    private int layoutResourceId;
    private Context context;

    public CategoriesRecyclerAdapter(Context context, int layoutResourceId, ArrayList<ItemsName> data) {
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must contain name, mainView (a RelativeLayout) and categoryIcon, which the
        // holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        ItemsName item = data.get(position);

        if(item.getID()!=null) {
            holder.name.setTag(item.getID());
        } else {
            holder.name.setTag(""); // no sector: a tap lists every service
        }
        if (item.getOption0() != null) {
            holder.name.setText(Html.fromHtml(item.getOption0()));

            // Calling equalsIgnoreCase on the literal tolerates a null ID, which simply hides the
            // icon.
            if ("99".equalsIgnoreCase(item.getID()))
            {
                holder.categoryIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.categoryIcon.setVisibility(View.GONE);
            }

        }

        // A null item ID never matches, so such rows always stay inactive.
        if(holder.ThisId.equalsIgnoreCase(item.getID()))
        {
            // The ID is non-null here, since it just matched ThisId.
            if (item.getID().equalsIgnoreCase("99"))
            {
                holder.mainView.setBackgroundResource(R.drawable.paid_row);
                holder.categoryIcon.setVisibility(View.GONE);
            } else {
                holder.mainView.setBackgroundResource(R.drawable.category_active);
            }
            // Clearing ThisId makes the next bind of this holder inactive, so one tap highlights
            // for one bind pass.
            holder.ThisId = "";
        }
        else
        {
            holder.mainView.setBackgroundResource(R.drawable.category_inactive);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Inner rather than static, so onClick can call the adapter's notifyDataSetChanged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        String ThisId = "";
        RelativeLayout mainView;
        ImageView categoryIcon;

        private ViewHolder(View view)
        {
            super(view);
            view.setOnClickListener(this);

            name = (TextView) view.findViewById(R.id.name);
            mainView = (RelativeLayout) view.findViewById(R.id.mainView);

            categoryIcon = (ImageView) view.findViewById(R.id.categoryIcon);

        }

        @Override
        public void onClick(View view) {

            // The tag holds the item ID stored during binding ("" for an item without one).
            DataModel.SECTOR = name.getTag().toString();
            DataModel.SECTOR_NAME = name.getText().toString();

            NewCustomersHomeActivity.listView(view.getContext());
            NewCustomersHomeActivity.downloadServices(view.getContext());

            // ThisId is set after the calls above and marks which holder the full rebind should
            // draw active; every other row is redrawn inactive.
            ThisId = DataModel.SECTOR;
            notifyDataSetChanged();

        }
    }
}
