/*
 * Binds episodes from an EpisodeList into rows that show artwork, title, speaker or studio, posted
 * date and a live indicator. onBindViewHolder fills each row, then does one of three things: it
 * marks the episode on air, hands the row to calculateTimeToLive to start a CountDownTimer toward
 * the episode's live start time, or hides the indicator. Each ViewHolder owns its own timer.
 * Binding and the attach listener cancel and replace that timer, and detaching from the window
 * cancels it. Text colors follow isDark on every bind, and row clicks go to the single listener
 * set through setOnItemClickListener.
 */
package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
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

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.utils.FontManager;

//For Recycler View
public class RecyclerViewEpisodeAdapter extends RecyclerView.Adapter<RecyclerViewEpisodeAdapter.ViewHolder>
{
    //For Click
    protected OnItemClickListener listener;
    public void setOnItemClickListener(final OnItemClickListener listener)
    {
        // Each adapter keeps its own listener, so clicks reach the screen that shows this list.
        this.listener = listener;
    }
    public interface OnItemClickListener
    {
        void onItemClick(View itemView, int position);
    }

    /**
     * Read by position in onBindViewHolder and calculateTimeToLive and sized by getItemCount, so
     * rows only match it after the usual RecyclerView notify calls.
     */
    protected EpisodeList episodes;
    /**
     * Applied by colorThemeUpdate on each bind, so a setDark call shows only on rows bound
     * afterwards.
     */
    private boolean isDark = false;

    public RecyclerViewEpisodeAdapter(EpisodeList episodeList)
    {
        episodes = episodeList;
    }

    public RecyclerViewEpisodeAdapter(EpisodeList episodeList, boolean isDark)
    {
        episodes = episodeList;
        this.isDark = isDark;
    }

    public void setDark(boolean isDark)
    {
        this.isDark = isDark;
    }

    //Provides a reference to the views for each data item
    //Complex data items may need more than one view per item,
    //and
    //you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView episodeImg;
        TextView episodeName, episodeSpeaker, episodeDate, episodeLiveIndicator;
        /**
         * The countdown that writes to episodeLiveIndicator. It is null until a countdown starts
         * and after an on-air bind clears it. A non-null value is what lets the attach listener
         * restart it.
         */
        CountDownTimer timer;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.episodeImg = itemView.findViewById(R.id.episodeIcon);
            this.episodeName = itemView.findViewById(R.id.episodeName);
            this.episodeSpeaker = itemView.findViewById(R.id.episodeSpeaker);
            this.episodeDate = itemView.findViewById(R.id.episodeDate);
            this.episodeLiveIndicator = itemView.findViewById(R.id.episodeLiveIndicate);
            this.episodeName.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));
            this.episodeSpeaker.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            this.episodeDate.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            this.episodeLiveIndicator.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Without a listener clicks are ignored; the position is read at click time,
                    // not captured at bind.
                    if(listener != null)
                        listener.onItemClick(itemView, getLayoutPosition());
                }
            });
            // A countdown stops when its row leaves the window, as when the list's screen closes,
            // and starts again from the current time when the row comes back.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // getAdapterPosition is NO_POSITION when the row's item has been removed or is
                    // pending an update, so there is nothing to count down to.
                    if (timer != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        calculateTimeToLive(getAdapterPosition(), ViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The reference is kept after cancel so the attach callback can still tell
                    // that this row had a countdown.
                    if (timer != null)
                        timer.cancel();
                }
            });
        }

    }

    //Create new views (invoked by the layout manager)
    @Override
    public RecyclerViewEpisodeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        //create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episode_list_item_recycle, parent, false);
        return new ViewHolder(v);
    }

    //Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //get element from your dataset at this position
        final Episode item = episodes.getEpisode(position);
        // Clears the previous item's bitmap so a recycled row doesn't flash old artwork; the
        // placeholder then covers loading and failed loads.
        holder.episodeImg.setImageBitmap(null);
        Glide.with(holder.episodeImg.getContext())
                .load(item.getArtwork())
                .placeholder(R.drawable.episode_placeholder)
                .error(R.drawable.episode_placeholder)
                .sizeMultiplier(.5f)
                .centerCrop()
                .into(holder.episodeImg);

        holder.episodeName.setText(item.getTitle());

        // Speaker takes priority over studio name; with neither, the line is removed from the
        // layout rather than left blank.
        if(item.getSpeaker() != null) {
            holder.episodeSpeaker.setText(item.getSpeaker());
            holder.episodeSpeaker.setVisibility(View.VISIBLE);
        } else if(item.getStudioName() != null) {
            holder.episodeSpeaker.setText(item.getStudioName());
            holder.episodeSpeaker.setVisibility(View.VISIBLE);
        } else
            holder.episodeSpeaker.setVisibility(View.GONE);
        holder.episodeDate.setText(item.getPostedFormatted(holder.itemView.getContext()));
        // The timer is cancelled before ON AIR is shown so a countdown left on this reused row
        // can't overwrite the badge on its next tick.
        if(item.isOnAir()) {
            if (holder.timer != null) {
                holder.timer.cancel();
                holder.timer = null;
            }
            holder.episodeLiveIndicator.setVisibility(View.VISIBLE);
            holder.episodeLiveIndicator.setBackgroundResource(R.drawable.episode_live_indicator);
            holder.episodeLiveIndicator.setText("ON AIR");
        } else if(!calculateTimeToLive(position, holder)) {
            holder.episodeLiveIndicator.setVisibility(View.GONE);
        }
        colorThemeUpdate(holder);
    }

    private void colorThemeUpdate(ViewHolder holder) {
        if(isDark) {
            holder.episodeName.setTextColor(Color.WHITE);
            holder.episodeSpeaker.setTextColor(Color.WHITE);
            holder.episodeDate.setTextColor(Color.WHITE);
        } else {
            holder.episodeName.setTextColor(Color.BLACK);
            holder.episodeSpeaker.setTextColor(Color.BLACK);
            holder.episodeDate.setTextColor(Color.BLACK);
        }
    }

    /**
     * Returns true as soon as the episode has a live start time, before knowing whether that time
     * is still ahead; the posted runnable later shows the countdown or hides the indicator. It
     * returns false only when there is no start time, and the caller then hides the indicator
     * itself.
     */
    private boolean calculateTimeToLive(int position, final ViewHolder holder) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Episode item = episodes.getEpisode(position);
        if(item.getLiveStartTime() != null) {
            // The start time is in seconds; multiplying by 1000 gives milliseconds comparable with
            // Date.getTime, e.g. 90 becomes 90000.
            final Long timeToLive = item.getLiveStartTime() * 1000L;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Formatting now and parsing it back drops any precision the default date-time
                    // format doesn't show. If parsing fails, the trace is printed and the
                    // indicator keeps whatever it showed.
                    final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
                    try {
                        long currentTime = dateFormat.parse(dateFormat.format(new Date())).getTime();
                        // A start time at or before now hides the indicator and starts no timer.
                        if (timeToLive > currentTime) {
                            holder.episodeLiveIndicator.setVisibility(View.VISIBLE);
                            holder.episodeLiveIndicator.setTextColor(Color.WHITE);
                            holder.episodeLiveIndicator.setBackgroundResource(R.drawable.button_for_light);
                            // Keeps one countdown per row: a timer from an earlier bind or attach
                            // is cancelled before the new one replaces it.
                            if (holder.timer != null) {
                                holder.timer.cancel();
                                holder.timer = null;
                            }
                            // Ticks every 1000 ms over the remaining time; onFinish hides the
                            // indicator once the start time is reached.
                            holder.timer = new CountDownTimer(timeToLive - currentTime, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // For 90061000 ms: 1 day, and the remaining 3661000 gives 1
                                    // hour, then 61000 gives 1 minute and 1 second, shown as
                                    // "Live: 1d 01:01:01". The day part is omitted when zero, and
                                    // the other fields are padded to two digits.
                                    long days = (millisUntilFinished / 86400000);
                                    long dayRemainder = (millisUntilFinished % 86400000);
                                    long hours = dayRemainder / 3600000;
                                    long hourRemainder = (dayRemainder % 3600000);
                                    long minutes = hourRemainder / 60000;
                                    long seconds = (hourRemainder % 60000) / 1000;
                                    String daysString = "";
                                    String hoursText = "";
                                    String minutesText;
                                    String sec;
                                    if (days != 0) {
                                        daysString = String.valueOf(days) + "d ";
                                    }

                                    if (hours < 10)
                                        hoursText = "0" + String.valueOf(hours);
                                    else
                                        hoursText = String.valueOf(hours);

                                    if (minutes < 10)
                                        minutesText = "0" + String.valueOf(minutes);
                                    else
                                        minutesText = String.valueOf(minutes);

                                    if (seconds < 10)
                                        sec = ":0" + String.valueOf(seconds);
                                    else
                                        sec = ":" + String.valueOf(seconds);

                                    holder.episodeLiveIndicator.setText("Live: " + daysString + hoursText + ":" + minutesText + sec);
                                }

                                @Override
                                public void onFinish() {
                                    holder.episodeLiveIndicator.setVisibility(View.GONE);
                                }
                            }.start();
                        } else
                            holder.episodeLiveIndicator.setVisibility(View.GONE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }

    //Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return episodes.getCount();
    }
}
