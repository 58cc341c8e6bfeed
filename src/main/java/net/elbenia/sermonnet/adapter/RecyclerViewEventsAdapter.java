/*
 * Binds a list of Event objects to rows that show the start date as month and day, or only the
 * start time in calendar mode, plus add/remove-from-calendar buttons and an ended label.
 * onBindViewHolder loads each event's start date, stored in seconds, into one shared Calendar and
 * builds the row text from it. The ViewHolder sends three kinds of clicks to the listener and
 * swaps the add and remove buttons itself after notifying it. Dark or light colors are set once,
 * when a ViewHolder is created.
 */
package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.utils.FontManager;

public class RecyclerViewEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    //For Click
    protected OnItemClickListener listener;
    /**
     * isDark is read only when a ViewHolder is constructed, so setDark affects rows created after
     * the call; isCalendarMode is read on every bind.
     */
    protected boolean isDark = false, isCalendarMode = false;
    protected List<Event> eventList;
    /**
     * One Calendar serves every bind; each onBindViewHolder sets its time before reading month,
     * day or time, so no value carries over between rows.
     */
    protected Calendar calendar;

    public interface OnItemClickListener
    {
        void onItemClick(View itemView, int position);
        /**
         * Called by the add and remove buttons with the button itself as the view; the holder then
         * swaps which button is visible.
         */
        void onAddEventClick(final View view, final int position);
        void onRemoveEventClick(final View view, final int position);
    }
    public void setOnItemClickListener(final OnItemClickListener listener)
    {
        // Each adapter keeps its own listener, so clicks reach the screen that shows this list.
        this.listener = listener;
    }

    public RecyclerViewEventsAdapter(List<Event> eventList)
    {
        this.eventList = eventList;
        this.calendar = Calendar.getInstance();
    }

    public void setCalendarMode(boolean isCalendarMode) {
        this.isCalendarMode = isCalendarMode;
    }

    public void setDark(boolean isDark) {
        this.isDark = isDark;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Event item = eventList.get(position);
        // The start date is in epoch seconds, hence the factor of 1000 for Calendar's
        // milliseconds.
        calendar.setTimeInMillis(item.getStartDate() * 1000L);
        ((ViewHolder)holder).title.setText(item.getTitle());

        // List mode shows an upper-cased short month name above a large day number, e.g. MAR over
        // 5. Calendar mode hides the month and shows the start time in the user's 12- or 24-hour
        // format at a smaller size.
        if(!isCalendarMode) {
            ((ViewHolder) holder).monthText.setVisibility(View.VISIBLE);
            ((ViewHolder) holder).monthText.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()).toUpperCase());
            ((ViewHolder) holder).dayOfMonthText.setTextSize(32);
            ((ViewHolder) holder).dayOfMonthText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        } else {
            ((ViewHolder) holder).monthText.setVisibility(View.GONE);
            ((ViewHolder) holder).dayOfMonthText.setTextSize(14);
            String time = DateFormat.getTimeFormat(((ViewHolder) holder).dayOfMonthText.getContext()).format(calendar.getTimeInMillis());
            ((ViewHolder) holder).dayOfMonthText.setText(time);
        }

        // The visible button follows isInCalendar, so a recycled row shows the bound event's state
        // rather than the last click made on that row.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (item.isInCalendar()) {
                ((ViewHolder) holder).removeEventBtn.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).addEventBtn.setVisibility(View.GONE);
            } else {
                ((ViewHolder) holder).removeEventBtn.setVisibility(View.GONE);
                ((ViewHolder) holder).addEventBtn.setVisibility(View.VISIBLE);
            }
        }

        // Both sides are in seconds: an event with end 1000 when now is 2000 loses both buttons
        // and shows the ended label. This runs after the button step, so it overrides that step.
        if (item.getEndDate() < Calendar.getInstance().getTimeInMillis()/1000) {
            ((ViewHolder) holder).removeEventBtn.setVisibility(View.GONE);
            ((ViewHolder) holder).addEventBtn.setVisibility(View.GONE);
            ((ViewHolder) holder).endedEventText.setVisibility(View.VISIBLE);
        } else {
            ((ViewHolder)holder).endedEventText.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }

    /**
     * Non-static so it can read the adapter's isDark and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView monthText;
        TextView dayOfMonthText;
        TextView title;
        TextView endedEventText;
        ImageButton addEventBtn;
        ImageButton removeEventBtn;
        View eventSeparator;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.monthText = itemView.findViewById(R.id.month_text);
            this.dayOfMonthText = itemView.findViewById(R.id.day_of_month_text);
            this.title = itemView.findViewById(R.id.event_title);
            this.endedEventText = itemView.findViewById(R.id.ended_event_text);
            this.addEventBtn = itemView.findViewById(R.id.add_event_button);
            this.removeEventBtn = itemView.findViewById(R.id.remove_event_button);
            this.eventSeparator = itemView.findViewById(R.id.event_item_separator);
            this.monthText.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            this.dayOfMonthText.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            this.title.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));
            changeColorTheme();
            // Both buttons start hidden here; onBindViewHolder decides which one to show.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.addEventBtn.setVisibility(View.GONE);
                this.removeEventBtn.setVisibility(View.GONE);
            }

            this.removeEventBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons swap only when a listener exists, so without one the row never
                    // shows a state change that nobody handled.
                    if(listener != null) {
                        listener.onRemoveEventClick(v, getLayoutPosition());
                        addEventBtn.setVisibility(View.VISIBLE);
                        removeEventBtn.setVisibility(View.GONE);
                    }
                }
            });

            this.addEventBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onAddEventClick(v, getLayoutPosition());
                        addEventBtn.setVisibility(View.GONE);
                        removeEventBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(listener != null)
                        listener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }

        /**
         * Uses the adapter's isDark as it stands when this holder is built; the white or black
         * icons match the text color.
         */
        private void changeColorTheme() {
            if(isDark) {
                this.monthText.setTextColor(Color.WHITE);
                this.dayOfMonthText.setTextColor(Color.WHITE);
                this.title.setTextColor(Color.WHITE);
                this.endedEventText.setTextColor(Color.WHITE);
                this.addEventBtn.setImageResource(R.drawable.ic_add_circle_outline_white_24dp);
                this.removeEventBtn.setImageResource(R.drawable.ic_remove_circle_outline_white_24dp);
            } else {
                this.monthText.setTextColor(Color.BLACK);
                this.dayOfMonthText.setTextColor(Color.BLACK);
                this.title.setTextColor(Color.BLACK);
                this.endedEventText.setTextColor(Color.BLACK);
                this.addEventBtn.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
                this.removeEventBtn.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
            }
        }
    }
}
