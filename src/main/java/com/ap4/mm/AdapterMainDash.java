/*
 * Fills the main dashboard with four fixed menu entries, each at least half the parent's width and
 * height, and passes taps on them to a listener the host sets. Two entries show a subtitle. The
 * projects entry reads the current user's project counts. The personal entry shows a to-do count
 * that stays 0 until getNumberOpenTodos gets a reply and refreshes the adapter. Entries are
 * recognised by comparing their text with the same string resources used to build the list.
 */
package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

public class AdapterMainDash extends RecyclerView.Adapter<AdapterMainDash.ViewHolder> implements View.OnClickListener{
    /**
     * This order is both the display order and the position order; binding matches entries by
     * their text, not by index.
     */
    public List<String> itensMenu = new ArrayList<>();
    private Context context;
    /**
     * Filled only by getNumberOpenTodos; until its reply arrives it keeps the default 0.
     */
    private int nOpenTodos;
    public AdapterMainDash.OnItemClickListener clickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    public AdapterMainDash(Context context){
        this.context = context;

        itensMenu.add(context.getResources().getString(R.string.project));
        itensMenu.add(context.getResources().getString(R.string.my_stuff));
        itensMenu.add(context.getResources().getString(R.string.progress));
        itensMenu.add(context.getResources().getString(R.string.acc_set));
    }

    public void setClickListener(AdapterMainDash.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public LinearLayout layout;
        public TextView txt;
        public TextView subTxt;
        public TextView subTxt_2;

        public ViewHolder(View v){
            super(v);
            layout = (LinearLayout)v.findViewById(R.id.itemMenu);
            txt = (TextView) v.findViewById(R.id.titleMenu);
            subTxt = (TextView) v.findViewById(R.id.titleMenu_1);
            subTxt_2 = (TextView) v.findViewById(R.id.titleMenu_2);

        }
    }

    @Override
    public AdapterMainDash.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final   View v = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.main_menu_layout, parent, false);
        v.setOnClickListener(this);

        // Half the parent's measured size: a 1080 by 1600 parent gives items at least 540 wide and
        // 800 high. If the parent has not yet been measured, both minimums are 0.
        final int itemHeight = parent.getMeasuredHeight() / 2;
        final int itemWidth = parent.getMeasuredWidth() / 2;

        v.setMinimumHeight(itemHeight);
        v.setMinimumWidth(itemWidth);

        AdapterMainDash.ViewHolder vh = new AdapterMainDash.ViewHolder(v);
        vh.layout.setMinimumHeight(itemHeight);
        vh.layout.setMinimumWidth(itemWidth);

        return vh;
    }

    @Override
    public void onBindViewHolder(AdapterMainDash.ViewHolder holder, int position) {
        String titulo = itensMenu.get(position);
        holder.txt.setText(titulo);
        // Hidden on every bind because a recycled view may still show another entry's subtitle;
        // only two entries turn it back on.
        holder.subTxt.setVisibility(View.GONE);

        if(titulo.equals(context.getResources().getString(R.string.project))) {
            holder.subTxt.setVisibility(View.VISIBLE);

            final User user = AP4Mobile.getInstance().getUserInfo();
            // When more projects are in use than available, n works out to the in-use count, so 7
            // in use with 5 available shows 7/7. Otherwise it shows in use over available, such as
            // 3/5.
            if (user.getProjectsInUse() > user.getProjectsAvailable()) {
                final int m = user.getProjectsInUse() - user.getProjectsAvailable();
                final int n = user.getProjectsAvailable() + m;

                holder.subTxt.setText(context.getString(R.string.number_projects) + " " + user.getProjectsInUse() + "/" + n);
            } else {
                holder.subTxt.setText(context.getString(R.string.number_projects) + " " + user.getProjectsInUse() + "/" + user.getProjectsAvailable());
            }
        }

        if(titulo.equals(context.getResources().getString(R.string.my_stuff))){
            holder.subTxt.setText(context.getString(R.string.number_my_todos) + " " + nOpenTodos);
            holder.subTxt.setVisibility(View.VISIBLE);
        }

        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return itensMenu.size();
    }

    @Override
    public void onClick(View v) {
        // No null check, so setClickListener must be called before any entry is tapped.
        clickListener.onItemClick(v);
    }

    public void getNumberOpenTodos(){
        ToDo.getAllTodosByUser(context,
            null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<Collection<ToDo>>() {}.getType();

                    Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                    nOpenTodos = collectionTodos.size();
                    notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }
        );
    }
}
