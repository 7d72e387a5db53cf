/*
 * Renders each ChatPartner as a list row: circular profile picture, online or offline marker,
 * name, the last message and how long ago it was sent. The background is highlighted when that
 * message is unseen and came from the partner. Rows are enabled, so they can be clicked. Each
 * row's tag holds a DataHolder that also records the partner's profile id.
 */
package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.model.ChatPartner;
import it.drasalor.androidapp.model.TextMessage;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.ChatMessageHelper;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.TimeUtil;

public class ChatPartnerAdapter extends ArrayAdapter
{
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    public ChatPartnerAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChatPartner chatPartnerEntry = (ChatPartner) getItem(position);
        UserProfile userProfile = chatPartnerEntry.getUserProfile();
        BuddyService.getBuddy(userProfile.getId());

        View view = inflater.inflate(R.layout.chatpartner_item, null);
        DataHolder data = (DataHolder) view.getTag();
        if (data == null)
        {
            data = new DataHolder();
            data.image = (ImageView) view.findViewById(R.id.chat_partner_image);
            data.onlineState = (ImageView)view.findViewById(R.id.chatPartnerOnline);
            data.chatPartnerName = (TextView) view.findViewById(R.id.chat_partner_name);
            data.latestMessage = (TextView) view.findViewById(R.id.latest_message);
            data.latestMessageDate = (TextView) view.findViewById(R.id.latest_message_date);
            data.layout = (RelativeLayout) view.findViewById(R.id.chat_partner_layout);

            view.setTag(data);
        }

        // A partner without a last message fails here, since the lines below read its text, time,
        // seen flag and sender.
        TextMessage textMessage = chatPartnerEntry.getLastMessage();
        // Picasso loads the picture asynchronously and crops it into a circle.
        Picasso.with(getContext()).load(userProfile.getProfilePic()).transform(new CircleTransform()).into(data.image);
        data.onlineState.setImageResource(userProfile.getIsOnline() ? R.mipmap.user_online_circle : R.mipmap.user_offline_circle);
        String message;
        // Voice messages show a fixed label instead of their raw text.
        if (ChatMessageHelper.isVoiceMessage(textMessage.getMessage())) {
            message = "Voice Message";
        }else{
            message = textMessage.getMessage();
        }
        data.latestMessage.setText(message);

        // Shows elapsed time since the message rather than a clock time.
        data.latestMessageDate.setText(TimeUtil.getTimeSince(textMessage.getCreatedTime()));
        data.chatPartnerName.setText(userProfile.getName());
        // The holder keeps the profile id from getId, while the highlight test below compares the
        // sender with getUserId.
        data.partnerId = userProfile.getId();

        // Highlighted only when the last message is unseen and was sent by the partner; an unseen
        // message the user sent stays white.
        if (!textMessage.isSeen() && textMessage.getSenderId() == userProfile.getUserId())
        {
            data.layout.setBackgroundColor(getContext().getResources().getColor(R.color.notification_hilighted));
        }
        else
        {
            data.layout.setBackgroundColor(Color.WHITE);
        }

        return view;
    }


    /**
     * Kept in the row's tag, so the row's views and the partner id can be read back from the view.
     */
    public static class DataHolder
    {
        public int partnerId;
        public RelativeLayout layout = null;
        public ImageView image = null;
        public ImageView onlineState = null;
        public TextView chatPartnerName = null;
        public TextView latestMessageDate = null;
        public TextView latestMessage = null;
    }
}
