/*
 * Supplies list rows for the items of a Playlist. Each row shows a title, a line joining duration
 * and description, a marker for the current track, a relative date and a cache status. getView
 * inflates layoutRes only when no recycled view is given, and keeps the child views in a
 * ViewHolder stored as the view's tag. Every child is null-checked, so a layout may leave any of
 * them out. setPlaylist and setCache replace the data source and call notifyDataSetChanged so the
 * visible rows are redrawn.
 */
package com.altaro.quranpak;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * An adapter that provides display for a playlist.
 */

public final class PlaylistAdapter
        extends BaseAdapter {

    /**
     * View holder strategy for playlist items.
     */
    static final class ViewHolder {
        /**
         * Each field is null when the inflated layout has no view with that id, and getView skips
         * that field.
         */
        TextView title;
        TextView description;
        ImageView playMarker;
        TextView status;
        TextView date;
    }

    private LayoutInflater inflater;
    /**
     * May be null, in which case the list reports zero rows and getItem returns null.
     */
    private Playlist playlist;
    /**
     * When null, the status text of each row is cleared instead of being filled.
     */
    private AudioCacheStore cache;
    private final int layoutRes;
    private boolean htmlEnabled;

    /**
     * Constructs a new playlist adapter.
     * @param context The application context.
     * @param playlist The playlist.
     * @param cache The audio cache to use for item status display.
     * @param layoutRes The resource id of the item layout.
     */
    public PlaylistAdapter(Context context,
                           Playlist playlist,
                           AudioCacheStore cache,
                           int layoutRes) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cache = cache;
        this.layoutRes = layoutRes;
    }

    /**
     * Sets or updates the playlist.
     * @param value The playlist.
     */
    public final void setPlaylist(Playlist value) {
        this.playlist = value;
        notifyDataSetChanged();
    }

    /**
     * Sets or updates the cache.
     * @param value The audio cache.
     */
    public final void setCache(AudioCacheStore value) {
        this.cache = value;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Every size and item lookup goes through the current playlist, so replacing it via
        // setPlaylist changes the row count.
        return this.playlist != null ?
                this.playlist.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.playlist != null ?
                this.playlist.getItem(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself. The parent only supplies
            // layout parameters.
            convertView = this.inflater.inflate(this.layoutRes, parent, false);
            if (convertView != null) {
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.playMarker = (ImageView) convertView.findViewById(R.id.play_marker);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                // With no holder, the inflated view is returned unfilled.
                holder = null;
            }
        } else {
            // Recycled views always carry the holder set when they were inflated, since there is
            // only one view type.
            holder = (ViewHolder) convertView.getTag();
        }

        if (this.playlist != null && holder != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                if (holder.title != null) {
                    holder.title.setText(item.getTitle());
                }

                if (holder.description != null) {
                    // Example: a duration of 95 and the description "Intro" give formatSeconds(95)
                    // + " - " + "Intro". With no duration only "Intro" is shown, and with no
                    // description only the time is shown.
                    String s1 = "";
                    String s2 = "";

                    if (item.getDuration() > 0) {
                        s1 = TimeFormatter.formatSeconds(item.getDuration());
                    }

                    if (item.getDescription() != null) {
                        // When htmlEnabled is true, markup is stripped to plain text through
                        // Html.fromHtml.
                        s2 = this.htmlEnabled ?
                                Html.fromHtml(item.getDescription()).toString() :
                                item.getDescription();
                    }

                    // The extra 3 chars of capacity fit the " - " separator.
                    StringBuilder sb = new StringBuilder(s1.length() + s2.length() + 3);
                    sb.append(s1);
                    if (s2.length() > 0) {
                        if (s1.length() > 0) {
                            sb.append(" - ");
                        }
                        sb.append(s2);
                    }

                    holder.description.setText(sb);
                }

                if (holder.playMarker != null) {
                    // Only the current index gets a marker. Stopped shows the current-track icon,
                    // Paused the paused icon, and any other state the playing icon. Other rows use
                    // INVISIBLE, so they keep the marker's space and the text stays aligned.
                    if (this.playlist.isCurrentIndex(position)) {
                        // The item is the current track.
                        if (this.playlist.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // The player is stopped.
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        } else if (this.playlist.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // The player is paused.
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        } else {
                            // The player is playing.
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        }
                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.date != null) {
                    // The raw date string is set first, so that recycled rows lose their old text
                    // even when the date is empty. The block below may then replace it.
                    holder.date.setText(item.getDate());
                }

                if(holder.date != null && item.getDate() != null && item.getDate().length() > 0) {
                    // When the string cannot be parsed into a Date, the raw text stays visible.
                    Date date = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if(date != null) {
                        // MINUTE_IN_MILLIS is the smallest unit used, so spans under a minute are
                        // still shown in minutes, in abbreviated form.
                        holder.date.setText(
                                DateUtils.getRelativeTimeSpanString(
                                        date.getTime(),
                                        now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                    } else {
                        holder.date.setText(item.getDate());
                    }
                }

                if (holder.status != null && this.cache != null) {
                    // The status is looked up by the item's URI in the cache.
                    CacheItem.CacheState state = this.cache.getStatus(item.getUri());
                    if (state == CacheItem.CacheState.PAUSED) {
                        String status;
                        Context context = holder.status.getContext();
                        // The progress is in milliseconds, while the duration is in seconds. The
                        // percent therefore divides pos by 1000 first, e.g. pos 45000 with dur 90
                        // calls formatPercent(45, 90).
                        int pos = this.cache.getProgress(item.getUri());
                        if (pos > 0) {
                            int dur = item.getDuration();
                            if (dur > 0) {
                                status = context.getString(R.string.paused_at_x_with_percent,
                                        TimeFormatter.formatMillis(pos),
                                        TimeFormatter.formatPercent(pos / 1000, dur));
                            } else {
                                status = context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(pos));
                            }
                        } else {
                            // A paused item with no saved progress falls back to the state's own
                            // label.
                            status = state.getLabel(context);
                        }
                        holder.status.setText(status);
                    } else if (state == CacheItem.CacheState.STOPPED) {
                        // A stopped item with no saved progress shows nothing.
                        String status = "";
                        Context context = holder.status.getContext();
                        int pos = this.cache.getProgress(item.getUri());
                        if (pos > 0) {
                            int dur = item.getDuration();
                            if (dur > 0) {
                                status = context.getString(R.string.paused_at_x_with_percent,
                                        TimeFormatter.formatMillis(pos),
                                        TimeFormatter.formatPercent(pos / 1000, dur));
                            } else {
                                status = context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(pos));
                            }
                        }
                        holder.status.setText(status);
                    } else if (state == CacheItem.CacheState.READY ||
                            state == CacheItem.CacheState.ERROR ||
                            state == CacheItem.CacheState.CANCELLED) {
                        // These states show blank text rather than a label.
                        holder.status.setText("");
                    } else {
                        // Any other state shows the label it provides for this context.
                        holder.status.setText(state.getLabel(holder.status.getContext()));
                    }
                } else {
                    if (holder.status != null) {
                        // Cleared so that a recycled row does not keep another item's status.
                        holder.status.setText("");
                    }
                }
            } else {
                // Item is null.
                if (holder.title != null) {
                    // Shows the position of the missing item in the title instead of leaving the
                    // recycled text.
                    holder.title.setText("Error: item " + position + " is null");
                }
                if (holder.description != null) {
                    holder.description.setText("");
                }
            }
        }

        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        // One view type, so any recycled view can be reused for any position.
        return 1;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

}
