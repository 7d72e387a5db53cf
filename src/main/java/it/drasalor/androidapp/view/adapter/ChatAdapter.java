/*
 * Backs a chat list in which each TimelineEntry wrapping a TextMessage becomes a bubble: left for
 * the partner, right for everyone else, with an avatar, a time, and either text or a voice-message
 * player. New entries arrive through addChatMessages. It drops voice messages when that feature
 * toggle is off, removes trailing entries with id 0, and appends only entries newer than the last
 * stored id. getView reuses row views through a DataHolder kept in the view tag. In a voice row,
 * the play button starts and stops the row's MediaPlayer.
 */
package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.model.TextMessage;
import it.drasalor.androidapp.model.TimelineEntry;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.ChatMessageHelper;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChatAdapter extends ArrayAdapter
{
    /**
     * Row type values handed to the list; they must stay within 0 to TYPE_COUNT - 1 because
     * getViewTypeCount reports TYPE_COUNT.
     */
    final int TYPE_LEFT = 0;
    final int TYPE_RIGHT = 1;
    final int TYPE_COUNT = 2;

    LayoutInflater inflater;
    UserProfile userProfile;
    UserProfile partnerProfile;
    /**
     * Scratch list used only inside addChatMessages, cleared before and after each use; that
     * method is synchronized, so two calls never share it at once.
     */
    private LinkedList<TimelineEntry> entriesBuffer = new LinkedList<>();

    public ChatAdapter(Context context, int resource, UserProfile partnerProfile, UserProfile userProfile)
    {
        super(context, resource);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userProfile = userProfile;
        this.partnerProfile = partnerProfile;
    }

    /**
     * Keeps only entries whose reference object is a TextMessage and whose text is not a voice
     * message, so other entry kinds are dropped too; an empty source gives an empty list.
     */
    public List<TimelineEntry> filterVoiceMessage(List<TimelineEntry> source)
    {
        List<TimelineEntry> result = new ArrayList<>();
        for (TimelineEntry entry : source)
        {
            if (entry.getReferenceObject() instanceof TextMessage)
            {
                TextMessage message = (TextMessage) entry.getReferenceObject();
                if (!ChatMessageHelper.isVoiceMessage(message.getMessage()))
                {
                    result.add(entry);
                }
            }
        }
        return result;
    }


    /**
     * Relies on the input being in ascending id order. Example: stored ids end 10, 0, 0 and the
     * input is 8, 9, 11, 12. The two id-0 entries are removed, then the backward scan takes 12 and
     * 11, stops at 9, and 11, 12 are appended. An id equal to the last stored one is not added
     * again, and an empty input leaves the adapter untouched, id-0 entries included.
     */
    public synchronized void addChatMessages(List<TimelineEntry> entriesToAddSource)
    {
        List<TimelineEntry> entriesToAdd = entriesToAddSource;
        if (!Config.VOICE_MESSAGE_FEATURE_TOGGLE_STATE)
        {
            // Filter out Voice Messages if feature is not enabled.
            entriesToAdd = filterVoiceMessage(entriesToAddSource);
        }
        entriesBuffer.clear();
        TimelineEntry lastItem;
        if (entriesToAdd != null && !entriesToAdd.isEmpty())
        {
            lastItem = getLastTimelineEntry();
            // remove temporaries
            while (lastItem != null && lastItem.getId() == 0)
            {
                remove(lastItem);
                lastItem = getLastTimelineEntry();
            }

            // add only new items
            if (lastItem != null)
            {
                for (int i = entriesToAdd.size() - 1; i >= 0; i--)
                {
                    TimelineEntry entryToAdd = entriesToAdd.get(i);
                    if (entryToAdd.getId() > lastItem.getId())
                    {
                        // Inserting at the front while scanning backward keeps the buffer in input
                        // order.
                        entriesBuffer.add(0, entryToAdd);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            // add all items
            else
            {
                // With nothing stored, the whole input is taken as is.
                entriesBuffer.addAll(entriesToAdd);
            }

            // When no entry was newer, nothing is added and no change is notified.
            if (!entriesBuffer.isEmpty())
            {
                addAll(entriesBuffer);
                entriesBuffer.clear();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Returning false for every position makes chat rows neither clickable nor selectable.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Nullable
    public TimelineEntry getLastTimelineEntry()
    {
        // Gives null on an empty adapter instead of throwing.
        return getCount() > 0 ? (TimelineEntry) getItem(getCount() - 1) : null;
    }

    @Override
    public int getItemViewType(int position)
    {
        TimelineEntry timelineEntry = (TimelineEntry) super.getItem(position);
        // Entries whose source id equals the partner's user id go left; all others, the user's own
        // and any third party's, go right.
        return partnerProfile.getUserId() == timelineEntry.getUserSource() ? TYPE_LEFT : TYPE_RIGHT;
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // The list hands back only a convertView of the same type, so a reused view already has
        // the matching left or right layout and its DataHolder in the tag.
        int type = getItemViewType(position);
        TimelineEntry timelineEntry = (TimelineEntry) getItem(position);
        // Entries that don't wrap a TextMessage get no binding, and convertView is returned as
        // given.
        if (timelineEntry.getReferenceObject() instanceof TextMessage)
        {
            final TextMessage message = (TextMessage) timelineEntry.getReferenceObject();
            DataHolder data;
            if (view == null)
                data = new DataHolder();
            else
                data = (DataHolder) view.getTag();


            if (view == null)
            {
                if (type == TYPE_LEFT)
                    view = inflater.inflate(R.layout.chat_line_left, null);
                else
                    view = inflater.inflate(R.layout.chat_line_right, null);

                data.image = (ImageView) view.findViewById(R.id.chat_partner_image);
                data.content_text_message = (LinearLayout) view.findViewById(R.id.content_text_message);

                data.content_voice_message = (LinearLayout) view.findViewById(R.id.content_voice_message);
                data.playButton = (ImageButton) view.findViewById(R.id.voice_message_play_button);
                data.voiceDuration = (TextView) view.findViewById(R.id.voice_message_duration);
                data.message = (TextView) view.findViewById(R.id.chat_message);
                data.messageTime = (TextView) view.findViewById(R.id.chat_time);
                view.setTag(data);


            }

            // Same partner test as getItemViewType, here choosing whose picture to load.
            UserProfile profile = timelineEntry.getUserSource() == partnerProfile.getUserId() ? partnerProfile : userProfile;
            // Picasso loads the picture asynchronously and crops it into a circle; loading into a
            // reused ImageView replaces any load still pending for it.
            Picasso.with(getContext()).load(profile.getProfilePic()).transform(new CircleTransform()).into(data.image);

            if (ChatMessageHelper.isVoiceMessage(message.getMessage()))
            {
                data.content_text_message.setVisibility(View.GONE);
                data.content_voice_message.setVisibility(View.VISIBLE);
                // A recycled row keeps its player, so each row view holds at most one.
                if (data.mPlayer == null)
                {
                    data.mPlayer = new MediaPlayer();
                }
                final DataHolder holder = data;
                // The listener is set anew on each bind, so a recycled row plays the message it
                // currently shows, captured through the final message and holder.
                data.playButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if (holder.mPlayer == null)
                            {
                                holder.mPlayer = new MediaPlayer();
                            }

                            String url = ChatMessageHelper.getVoiceMessageURL(message.getMessage());
                            // A tap while playing stops and releases the player; a tap while idle
                            // loads the URL, prepares it synchronously, starts playback and
                            // switches the icon to stop.
                            if (holder.mPlayer.isPlaying())
                            {
                                holder.mPlayer.stop();
                                holder.playButton.setImageResource(R.drawable.play_button_background);
                                holder.mPlayer.release();
                                holder.mPlayer = null;
                            }
                            else
                            {
                                holder.mPlayer.setDataSource(url);
                                holder.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // prepare() throws IOException when the source can't be read,
                                // which the catch below handles.
                                holder.mPlayer.prepare();
                                holder.mPlayer.start();
                                holder.playButton.setImageResource(R.drawable.stop_button_background);
                                holder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                {
                                    @Override
                                    public void onCompletion(MediaPlayer mp)
                                    {
                                        holder.playButton.setImageResource(R.drawable.play_button_background);
                                        // Releasing and nulling here makes the next tap create a
                                        // new player instead of reusing the finished one.
                                        mp.release();
                                        holder.mPlayer = null;
                                    }
                                });
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e("ChatAdapter", "prepare() failed");
                            // The failed player is dropped, so the next tap starts with a new one.
                            holder.mPlayer.release();
                            holder.mPlayer = null;
                        }
                    }
                });


                // The duration text must parse as a long, or getView throws NumberFormatException;
                // the parsed number goes to getDurationAsString for display.
                String durationAsString = ChatMessageHelper.getVoiceMessageDuration(message.getMessage());
                Log.d("ChatAdapter", "duration:" + durationAsString);
                long duration = Long.parseLong(durationAsString);
                data.voiceDuration.setText(ChatMessageHelper.getDurationAsString(duration));
            }
            else
            {
                data.content_text_message.setVisibility(View.VISIBLE);
                data.content_voice_message.setVisibility(View.GONE);
            }

            data.message.setText(message.getMessage());
            data.messageTime.setText(TimeUtil.getShortTimeFormat(message.getCreatedTime()));
        }

        return view;
    }


    /**
     * Caches the row's child views and, for voice rows, its MediaPlayer, so a recycled view keeps
     * them across binds.
     */
    public static class DataHolder
    {
        MediaPlayer mPlayer = null;
        LinearLayout content_text_message = null;
        LinearLayout content_voice_message = null;
        ImageButton playButton = null;

        TextView voiceDuration = null;

        public ImageView image = null;
        public TextView message = null;

        public TextView messageTime = null;
    }
}
