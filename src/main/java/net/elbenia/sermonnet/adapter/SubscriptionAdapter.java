/*
 * Lists the user's subscribed studios in their stored order and lets the user reorder, unsubscribe
 * or resubscribe them. The constructor reads every SubscribeStudio row ordered by position,
 * resolves each to its Studio, and renumbers the stored positions to match the in-memory list;
 * items and subscriptions are not reloaded afterwards. switchItems writes swapped positions back
 * to storage and reports the change to analytics, while getView binds each row, marking the first
 * row as the default studio and deleted studios as blocked. Button state is read from
 * SubscribeStudio at each bind.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.utils.FontManager;

public class SubscriptionAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView studioImg;
        TextView studioName;
        TextView unsubscribeBtn;
        TextView subscribeBtn;
        TextView studioSpeaker;
        TextView defaultStudioIndicator;
        TextView blockedIndicator;
    }
    /**
     * Maps each listed Studio to its index; getItemId uses its size as the bound on valid
     * positions.
     */
    HashMap<Studio, Integer> mIdMap = new HashMap<>();
    private List<Studio> items;
    /**
     * Loaded once in the constructor and never refreshed here, so its size still counts rows
     * unsubscribed since then.
     */
    private List<SubscribeStudio> subscriptions;
    private Context context;

    /**
     * Item id reported for any position outside the list.
     */
    final int INVALID_ID = -1;


    public SubscriptionAdapter(Context context) {
        this.context = context;
        // Subscriptions whose studio row cannot be found are skipped, and the rest get consecutive
        // positions from 0 in their stored order, so stored positions line up with indexes in
        // items. For example stored positions 3, 7, 9 with all studios present become 0, 1, 2; if
        // the studio for 7 is missing, that subscription keeps 7 and the one at 9 becomes 1.
        subscriptions = new Select().from(SubscribeStudio.class).orderBy("position").execute();
        items = new ArrayList<>();
        if ( subscriptions != null ) {
            int i = 0;
            for (SubscribeStudio subscription: subscriptions) {
                Studio studio = new Select().from(Studio.class).where("studio_id = ?", subscription.getStudioId()).executeSingle();
                if (studio != null) {
                    items.add(studio);
                    SubscribeStudio.setPosition(studio.getStudioId(), i);
                    mIdMap.put(studio, i);
                    i++;
                }
            }
        }
    }


    public List<Studio> getItems() {
        return items;
    }


    /**
     * Swaps the stored positions of the subscriptions at position1 and position2. The in-memory
     * items list is not reordered here. A position with no subscription is skipped, so the other
     * one just moves.
     */
    public void switchItems(int position1, int position2) {
        SubscribeStudio subscription1 = SubscribeStudio.getByPosition(position1);
        SubscribeStudio subscription2 = SubscribeStudio.getByPosition(position2);
        if ( subscription1 != null) {
            subscription1.setPosition(position2);
        }
        if ( subscription2 != null) {
            subscription2.setPosition(position1);
        }
        // One event is sent for every swap; a second follows when the top row is involved, since
        // position 0 is the row getView marks as the default studio.
        MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Subscribed Channels")
                .setAction("Subscribed order")
                .build());
        if ( position1 == 0  || position2 == 0) {
            MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Subscribed Channels")
                    .setAction("Change Default Studios")
                    .build());
        }
        Log.d("Adapter", "switch position1 = " + position1 + " position2 = " + position2);
    }


    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Studio getItem(int position) {
        // Throws for positions outside items, as List.get does.
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID.
        return position >= 0 &&  position < mIdMap.size() ? items.get(position).getId() : INVALID_ID;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views and typefaces are set up only for a newly inflated row; a recycled row takes its
        // holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.studio_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.studioImg = convertView.findViewById(R.id.studioIcon);
            viewHolder.studioName = convertView.findViewById(R.id.studioName);
            viewHolder.unsubscribeBtn = convertView.findViewById(R.id.unsubscribeBtn);
            viewHolder.subscribeBtn = convertView.findViewById(R.id.subscribeBtn);
            viewHolder.defaultStudioIndicator = convertView.findViewById(R.id.defaultStudioIndicator);
            viewHolder.studioSpeaker = convertView.findViewById(R.id.studioSpeaker);
            viewHolder.blockedIndicator = convertView.findViewById(R.id.blockedIndicator);

            viewHolder.studioName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.studioSpeaker.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            viewHolder.unsubscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.subscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.defaultStudioIndicator.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();

        // A deleted studio shows neither button, only the blocked indicator; the other two
        // branches hide that indicator again for recycled rows.
        if ( getItem(position).isDeleted()) {
            viewHolder.subscribeBtn.setVisibility(View.GONE);
            viewHolder.unsubscribeBtn.setVisibility(View.GONE);
            viewHolder.blockedIndicator.setVisibility(View.VISIBLE);
        }
        else if (SubscribeStudio.isSubscribed( getItem(position).getStudioId())) {
            viewHolder.subscribeBtn.setVisibility(View.GONE);
            viewHolder.unsubscribeBtn.setVisibility(View.VISIBLE);
            viewHolder.blockedIndicator.setVisibility(View.GONE);
        } else {
            viewHolder.unsubscribeBtn.setVisibility(View.GONE);
            viewHolder.subscribeBtn.setVisibility(View.VISIBLE);
            viewHolder.blockedIndicator.setVisibility(View.GONE);
        }

        // Listeners are replaced on each bind so that the captured position matches the row shown
        // now, not the one it was inflated for.
        final ViewHolder holder = viewHolder;
        viewHolder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The studio stays in items, so the row remains in the list and now offers
                // subscribe again.
                SubscribeStudio.unsubscribe(getItem(position).getStudioId(), (MainActivity)SubscriptionAdapter.this.context);
                holder.unsubscribeBtn.setVisibility(View.GONE);
                holder.subscribeBtn.setVisibility(View.VISIBLE);
                MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Unsubscribed")
                        .setAction("Unsubscribed From Subscribed Page")
                        .build());
            }
        });

        viewHolder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons swap only when subscribe returns true; on false the row is left
                // unchanged.
                if (SubscribeStudio.subscribe(getItem(position).getStudioId(), (MainActivity)SubscriptionAdapter.this.context)) {
                    holder.subscribeBtn.setVisibility(View.GONE);
                    holder.unsubscribeBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // Missing artwork, or strings of four characters or fewer, count as no artwork, so no image
        // load starts for them and the row shows the placeholder instead of a recycled row's artwork.
        if (getItem(position).getArtwork() != null && getItem(position).getArtwork().length() > 4){
            Glide.with(context)
                    .load(getItem(position).getArtwork())
                    .placeholder(R.drawable.ministry_placeholder)
                    .into(viewHolder.studioImg);
        } else {
            // Clearing cancels any load still pending on a recycled row before the placeholder is
            // set, so an older image cannot replace it.
            Glide.clear(viewHolder.studioImg);
            viewHolder.studioImg.setImageResource(R.drawable.ministry_placeholder);
        }
        viewHolder.studioName.setText(getItem(position).getOrganization());
        // Speaker visibility is set in both branches to undo whatever a recycled row showed
        // before.
        if (getItem(position).getSpeaker() != null) {
            viewHolder.studioSpeaker.setText(getItem(position).getSpeaker());
            viewHolder.studioSpeaker.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.studioSpeaker.setVisibility(View.GONE);
        // Only the first row is flagged as the default studio; the size check uses the
        // subscriptions loaded at construction.
        if ( position == 0 && subscriptions.size() != 0)
            viewHolder.defaultStudioIndicator.setVisibility(View.VISIBLE);
        else
            viewHolder.defaultStudioIndicator.setVisibility(View.GONE);


        return convertView;
    }
}
