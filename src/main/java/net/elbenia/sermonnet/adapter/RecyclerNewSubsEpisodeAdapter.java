/*
 * Drives a RecyclerView list that mixes three kinds of rows in one list of objects: Pair section
 * headers with a title and a count of new episodes, Episode rows, and String footer rows.
 * getItemViewType picks the row kind from each object's class, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. An Episode row shows either an ON AIR badge or,
 * when a live start time is known, a countdown that updates each second. A CountDownTimer kept on
 * the row's holder drives that countdown. Clicks on each row kind go to a separate listener,
 * together with the row's layout position.
 */
package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.utils.FontManager;

public class RecyclerNewSubsEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each adapter keeps its own listeners, so clicks reach the screen that shows this list.
     */
    protected OnItemClickListener headerListener;
    protected OnItemClickListener listener;
    protected OnItemClickListener footerListener;
    /**
     * These constants are the values getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private boolean isDark = false;
    /**
     * The list is kept by reference, so a caller that changes it must notify the adapter. Entries
     * must be Episode, String or Pair<String, Integer>, because any other type is bound as a
     * header and therefore has to be a Pair.
     */
    protected List<Object> items;


    public RecyclerNewSubsEpisodeAdapter(List<Object> items) {
        this.items = items;
    }

    public RecyclerNewSubsEpisodeAdapter(List<Object> items, boolean isDark) {
        this.items = items;
        this.isDark = isDark;
    }


    /**
     * Listeners may be set or replaced at any time, since each click reads the field when it
     * happens, and a null listener makes clicks do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener ) {
        listener = onItemClickListener;
    }

    public void setOnFooterClickListener(OnItemClickListener onItemClickListener ) {
        footerListener = onItemClickListener;
    }

    public void setOnHeaderClickListener(OnItemClickListener onItemClickListener ) {
        headerListener = onItemClickListener;
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item_recycle, parent, false);
            holder = new ViewHolderItem(v);
        } else if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_section, parent, false);
            holder = new ViewHolderHeader(v);
        } else if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_footer, parent, false);
            holder = new ViewHolderFooter(v);
        } else
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == TYPE_ITEM) {

            Episode item = (Episode) items.get(position);
            ((ViewHolderItem) holder).episodeImg.setImageBitmap(null);
            Glide
                    .with(((ViewHolderItem) holder).episodeImg.getContext())
                    .load(item.getArtwork())
                    .placeholder(R.drawable.episode_placeholder)
                    .error(R.drawable.episode_placeholder)
                    .override(200, 100)
                    .into(((ViewHolderItem) holder).episodeImg);
            ((ViewHolderItem) holder).episodeName.setText(item.getTitle());
            // A null speaker hides the line entirely and collapses its space, rather than leaving
            // an empty text.
            if (item.getSpeaker() != null) {
                ((ViewHolderItem) holder).episodeSpeaker.setText(item.getSpeaker());
                ((ViewHolderItem) holder).episodeSpeaker.setVisibility(View.VISIBLE);
            } else
                ((ViewHolderItem) holder).episodeSpeaker.setVisibility(View.GONE);
            ((ViewHolderItem) holder).episodeDate.setText(item.getPostedFormatted(holder.itemView.getContext()));
            if (item.isOnAir()) {
                // A recycled holder may still carry a countdown from an earlier episode, and
                // cancelling it keeps its ticks from overwriting ON AIR.
                if (((ViewHolderItem) holder).timer != null) {
                    ((ViewHolderItem) holder).timer.cancel();
                    ((ViewHolderItem) holder).timer = null;
                }

                ((ViewHolderItem) holder).episodeLiveIndicator.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).episodeLiveIndicator.setBackgroundResource(R.drawable.episode_live_indicator);
                ((ViewHolderItem) holder).episodeLiveIndicator.setText("ON AIR");
            } else {
                // calculateTimeToLive returns false only when the episode has no live start time;
                // otherwise its posted check shows or hides the indicator itself.
                if (!calculateTimeToLive(position, (ViewHolderItem) holder))
                    ((ViewHolderItem) holder).episodeLiveIndicator.setVisibility(View.GONE);
            }

        } else if (holder.getItemViewType() == TYPE_HEADER) {
            Pair<String, Integer> headerPair = (Pair<String, Integer>) items.get(position);
            ((ViewHolderHeader) holder).header.setText(headerPair.first);
            ((ViewHolderHeader) holder).newCount.setText(String.valueOf(headerPair.second).concat(" New"));
            if (headerPair.second > 0)
                ((ViewHolderHeader) holder).newCount.setVisibility(View.VISIBLE);
            else
                ((ViewHolderHeader) holder).newCount.setVisibility(View.GONE);
        } else if (holder.getItemViewType() == TYPE_FOOTER) {
            ((ViewHolderFooter) holder).footer.setText((String) items.get(position));
        }

    }

    /**
     * Decides whether an episode row gets a countdown to its live start. The start time is in
     * seconds and is turned into milliseconds. The comparison and the timer setup are posted to
     * the main thread's queue, so they run after the current bind returns and on the thread that
     * owns the views.
     */
    private boolean calculateTimeToLive(int position, final ViewHolderItem holder) {
        boolean timerExist = true;
        Handler handler = new Handler(Looper.getMainLooper());
        Episode episodeItem = ((Episode) items.get(position));
        if (episodeItem.getLiveStartTime() != null) {
            final Long timeToLive = episodeItem.getLiveStartTime() * 1000L;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The current time is formatted and parsed back with the default date-time
                    // format, so it keeps only the precision that format renders.
                    DateFormat df = SimpleDateFormat.getDateTimeInstance();
                    Long currentTime;
                    try {
                        currentTime = df.parse(df.format(new Date())).getTime();
                        if (timeToLive > currentTime) {
                            holder.episodeLiveIndicator.setVisibility(View.VISIBLE);
                            holder.episodeLiveIndicator.setTextColor(Color.WHITE);
                            holder.episodeLiveIndicator.setBackgroundResource(R.drawable.button_for_light);
                            // Cancelling the holder's old timer first stops two countdowns from
                            // writing into the same indicator.
                            if (holder.timer != null) {
                                holder.timer.cancel();
                                holder.timer = null;
                            }
                            // Counts down the remaining milliseconds, ticking about once a second.
                            holder.timer = new CountDownTimer(timeToLive - currentTime, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // With 90,061,000 ms left, days is 1; the remainder 3,661,000
                                    // gives hours 1, and 61,000 gives minutes 1 and seconds 1, so
                                    // the badge reads "Live: 1d 01:01:01". With no whole days, the
                                    // day part is left out.
                                    long days = millisUntilFinished / 86400000;
                                    long hours = millisUntilFinished % 86400000 / 3600000;
                                    long minutes = millisUntilFinished % 3600000 / 60000;
                                    long seconds = millisUntilFinished % 60000 / 1000;
                                    String time = "";
                                    if (days != 0)
                                        time += days + "d ";
                                    if (hours < 10)
                                        time += "0" + hours;
                                    else
                                        time += hours;
                                    if (minutes < 10)
                                        time += ":0" + minutes;
                                    else
                                        time += ":" + minutes;
                                    if (seconds < 10)
                                        time += ":0" + seconds;
                                    else
                                        time += ":" + seconds;
                                    holder.episodeLiveIndicator.setText("Live: " + time);
                                }

                                @Override
                                public void onFinish() {
                                    holder.episodeLiveIndicator.setVisibility(View.GONE);
                                }
                            }.start();
                        } else {
                            // A start time at or before now hides the indicator and starts no
                            // timer.
                            holder.episodeLiveIndicator.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        // A parse failure hides the indicator rather than leaving an earlier
                        // countdown showing.
                        e.printStackTrace();
                        holder.episodeLiveIndicator.setVisibility(View.GONE);
                    }
                }
            });
        } else
            timerExist = false;
        return timerExist;
    }

    @Override
    public int getItemViewType(int position) {
        // Class checks alone choose the row kind, so header objects need no marker of their own.
        if (items.get(position) instanceof Episode) {
            return TYPE_ITEM;
        } else if (items.get(position) instanceof String) {
            return TYPE_FOOTER;
        } else
            return TYPE_HEADER;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolderItem extends RecyclerView.ViewHolder {

        ImageView episodeImg;
        TextView episodeName;
        TextView episodeSpeaker;
        TextView episodeDate;
        TextView episodeLiveIndicator;
        /**
         * Holds the countdown bound to this row. It is null when none has been started or when it
         * was cleared for an on-air episode.
         */
        CountDownTimer timer;

        public ViewHolderItem(final View itemView) {
            super(itemView);
            episodeImg = itemView.findViewById(R.id.episodeIcon);
            episodeName = itemView.findViewById(R.id.episodeName);
            episodeSpeaker = itemView.findViewById(R.id.episodeSpeaker);
            episodeDate = itemView.findViewById(R.id.episodeDate);
            episodeLiveIndicator = itemView.findViewById(R.id.episodeLiveIndicate);

            episodeName.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));
            episodeSpeaker.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            episodeDate.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            episodeLiveIndicator.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is passed, and it can differ from the adapter position
                    // while a change is still being laid out.
                    if (listener != null) listener.onItemClick(itemView, getLayoutPosition());
                }
            });
            // A countdown stops when its row leaves the window, as when the list's screen closes,
            // and starts again from the current time when the row comes back.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (timer != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        calculateTimeToLive(getAdapterPosition(), ViewHolderItem.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Cancelling without clearing the field leaves the timer set, and that is what
                    // tells the attach callback to start the countdown again.
                    if (timer != null)
                        timer.cancel();
                }
            });

        }
    }

    class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView header;
        TextView newCount;


        public ViewHolderHeader(final View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.section_text);
            newCount = itemView.findViewById(R.id.count_of_new);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (headerListener != null) headerListener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }
    }

    class ViewHolderFooter extends RecyclerView.ViewHolder {
        TextView footer;

        public ViewHolderFooter(final View itemView) {
            super(itemView);
            footer = itemView.findViewById(R.id.footer_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerListener != null) footerListener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }
    }

    /**
     * Receives the clicked row's view and its layout position in items.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
