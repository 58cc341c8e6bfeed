/*
 * Supplies list rows for a StudioList, one row per studio, showing its artwork, organization,
 * optional speaker and a subscribe or unsubscribe button. getCount, getItem and getItemId all read
 * straight from the StudioList given to the constructor, so the adapter keeps no copy of its own.
 * getView recycles rows through a ViewHolder and rebinds every field on each call. Subscription
 * state is read from SubscribeStudio at bind time and changed there by the row's two buttons.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.utils.FontManager;

public class StudioAdapter extends BaseAdapter {


    /**
     * Held by reference, not copied, so the rows reflect whatever this list holds when the
     * ListView next asks for them.
     */
    private StudioList studios;
    /**
     * Used for inflating, fonts and Glide, and cast to MainActivity by the button listeners, so it
     * must be a MainActivity for the buttons to work.
     */
    private Context context;

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView studioImg;
        TextView studioName;
        TextView studioSpeaker;
        TextView subscribeBtn;
        TextView unsubscribeBtn;
    }

    public StudioAdapter(Context context, final StudioList studios) {
        this.context = context;
        this.studios = studios;
    }


    @Override
    public int getCount() {
        return studios.getCount();
    }


    @Override
    public Studio getItem(int position) {
        return studios.getStudio(position);
    }


    @Override
    public long getItemId(int position) {
        // Returns the studio's own id rather than the position.
        return studios.getStudio(position).getId();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views and typefaces are looked up and set only when a new row is inflated; a recycled
        // row already carries its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.studio_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.studioImg = convertView.findViewById(R.id.studioIcon);
            viewHolder.studioName = convertView.findViewById(R.id.studioName);
            viewHolder.studioSpeaker = convertView.findViewById(R.id.studioSpeaker);
            viewHolder.subscribeBtn = convertView.findViewById(R.id.subscribeBtn);
            viewHolder.unsubscribeBtn = convertView.findViewById(R.id.unsubscribeBtn);

            viewHolder.studioName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.studioSpeaker.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            viewHolder.subscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.unsubscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));

            convertView.setTag(viewHolder);

        }
        else
            viewHolder = (ViewHolder) convertView.getTag();

        // Missing artwork, or strings of four characters or fewer, count as no artwork, so no image
        // load starts for them and the row shows the placeholder instead of a recycled row's artwork.
        if (getItem(position).getArtwork() != null && getItem(position).getArtwork().length() > 4){
            // Loads at half the view's size, cropped to fill it; the placeholder shows while
            // loading and also when the load fails.
            Glide.with(context)
                    .load(getItem(position).getArtwork())
                    .placeholder(R.drawable.ministry_placeholder)
                    .error(R.drawable.ministry_placeholder)
                    .sizeMultiplier(0.5f)
                    .centerCrop()
                    .into(viewHolder.studioImg);
        } else {
            // Clearing cancels any load still pending for a recycled row, so an older image cannot
            // land on it after the placeholder is set.
            Glide.clear(viewHolder.studioImg);
            viewHolder.studioImg.setImageResource(R.drawable.ministry_placeholder);
        }
        viewHolder.studioName.setText(getItem(position).getOrganization());
        // Visibility is set in both branches because a recycled row may still show or hide the
        // speaker of its previous studio.
        if (getItem(position).getSpeaker() != null) {
            viewHolder.studioSpeaker.setText(getItem(position).getSpeaker());
            viewHolder.studioSpeaker.setVisibility(View.VISIBLE);
        } else
            viewHolder.studioSpeaker.setVisibility(View.GONE);
        // Button state is read from the stored subscription on every bind, so it stays right after
        // scrolling even though the clicks below only flip the visible buttons.
        if (!SubscribeStudio.isSubscribed(getItem(position).getStudioId())) {
            viewHolder.subscribeBtn.setVisibility(View.VISIBLE);
            viewHolder.unsubscribeBtn.setVisibility(View.GONE);
        } else {
            viewHolder.subscribeBtn.setVisibility(View.GONE);
            viewHolder.unsubscribeBtn.setVisibility(View.VISIBLE);
        }


        // Listeners are replaced on every bind so that the captured position is the one this row
        // shows now, not the one it was inflated for.
        final ViewHolder holder = viewHolder;
        viewHolder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsubscribing always swaps the buttons, whatever the call did.
                SubscribeStudio.unsubscribe(getItem(position).getStudioId(), (MainActivity)StudioAdapter.this.context);
                holder.unsubscribeBtn.setVisibility(View.GONE);
                holder.subscribeBtn.setVisibility(View.VISIBLE);
            }
        });

        viewHolder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons swap only when subscribe returns true; on false the row is left as
                // it was.
                if (SubscribeStudio.subscribe(getItem(position).getStudioId(), (MainActivity)StudioAdapter.this.context)) {
                    holder.subscribeBtn.setVisibility(View.GONE);
                    holder.unsubscribeBtn.setVisibility(View.VISIBLE);
                }

            }
        });


        return convertView;
    }
}
