package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.utils.FontManager;

//For Recycler View
public class RecyclerViewStudioAdapter extends RecyclerView.Adapter<RecyclerViewStudioAdapter.ViewHolder>
{
    //For Click
    private OnItemClickListener listener;
    public void setOnItemClickListener(final OnItemClickListener listener)
    {
        // Each adapter keeps its own listener, so clicks reach the screen that shows this list.
        this.listener = listener;
    }
    public interface OnItemClickListener
    {
        void onItemClick(View itemView, int position);
    }

    private boolean isDark = false;

    private StudioList studios;

    public RecyclerViewStudioAdapter(StudioList studios)
    {
        this.studios = studios;
    }

    public void setDark(boolean isDark) {
        this.isDark = isDark;
    }

    //Provides a reference to the views for each data item
    //Complex data items may need more than one view per item,
    //and
    //you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView studioImg;
        TextView studioName, studioSpeaker, subscribeBtn, unsubscribeBtn;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.studioImg = itemView.findViewById(R.id.studioIcon);
            this.studioName = itemView.findViewById(R.id.studioName);
            this.studioSpeaker = itemView.findViewById(R.id.studioSpeaker);
            this.subscribeBtn = itemView.findViewById(R.id.subscribeBtn);
            this.unsubscribeBtn = itemView.findViewById(R.id.unsubscribeBtn);

            final Context context = itemView.getContext();
            this.studioName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            this.studioSpeaker.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            this.subscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            this.unsubscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(listener != null)
                        listener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }

    }

    //Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        //create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.studio_list_item_recycle, parent, false);
        return new ViewHolder(v);
    }

    //Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        //get element from your dataset at this position
        final Studio item = studios.getStudio(position);
        // Cancels the previous row's pending load and clears its image. When the studio has no
        // artwork, the view stays empty with no placeholder.
        Glide.clear(holder.studioImg);
        holder.studioImg.setImageBitmap(null);
        if(item.getArtwork() != null) {
            Glide.with(holder.studioImg.getContext())
                    .load(item.getArtwork())
                    .placeholder(R.drawable.ministry_placeholder)
                    .error(R.drawable.ministry_placeholder)
                    .sizeMultiplier(.5f)
                    .centerCrop()
                    .into(holder.studioImg);
        }

        holder.studioName.setText(item.getOrganization());

        // The speaker line is removed from the layout when the studio has no speaker.
        if(item.getSpeaker() != null) {
            holder.studioSpeaker.setText(item.getSpeaker());
            holder.studioSpeaker.setVisibility(View.VISIBLE);
        }
        else {
            holder.studioSpeaker.setVisibility(View.GONE);
        }

        // The button shown reflects SubscribeStudio's state at bind time, keyed by studio id.
        if(!SubscribeStudio.isSubscribed(item.getStudioId())) {
            holder.subscribeBtn.setVisibility(View.VISIBLE);
            holder.unsubscribeBtn.setVisibility(View.GONE);
        } else {
            holder.subscribeBtn.setVisibility(View.GONE);
            holder.unsubscribeBtn.setVisibility(View.VISIBLE);
        }

        // Click listeners are replaced on every bind so a recycled holder acts on the studio it
        // currently shows, not an earlier one.
        holder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are swapped and the analytics hit is sent only when the call returns
                // true. Otherwise the row is left unchanged.
                if(SubscribeStudio.subscribe(item.getStudioId(), MainActivity.getInstance())) {
                    holder.unsubscribeBtn.setVisibility(View.GONE);
                    holder.subscribeBtn.setVisibility(View.VISIBLE);
                    MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Unsubscribed").setAction("Unsubscribed From Ministries").build());
                }
            }
        });

        holder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SubscribeStudio.subscribe(item.getStudioId(), MainActivity.getInstance())) {
                    holder.subscribeBtn.setVisibility(View.GONE);
                    holder.unsubscribeBtn.setVisibility(View.VISIBLE);
                    MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Subscribed").setAction("Subscribed From Ministries").build());
                }
            }
        });

        // Colours are reapplied on each bind so that setDark reaches recycled holders; only the
        // name and speaker text change colour.
        colorThemeUpdate(holder);
    }

    private void colorThemeUpdate(ViewHolder holder) {
        if(isDark) {
            holder.studioName.setTextColor(Color.WHITE);
            holder.studioSpeaker.setTextColor(Color.WHITE);
        } else {
            holder.studioName.setTextColor(Color.BLACK);
            holder.studioSpeaker.setTextColor(Color.BLACK);
        }
    }

    //Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return studios.getCount();
    }
}
