/*
 * Adapter that shows one row per chat message from a list the caller supplies. Own messages appear
 * as outbound bubbles on the right, and all others as inbound bubbles on the left. Rows are
 * recycled with a ViewHolder kept in the view tag, so every bind resets background, color, rules
 * and margins. add appends without notifying, while clearAll empties the list and notifies.
 */
package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.ChatActivity;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    private final List<ChatActivity.ChatMessage> chatMessages;
    private final Activity context;

    public ChatAdapter(Activity context, List<ChatActivity.ChatMessage> chatMessages) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes to it appear after the next
        // notify.
        this.chatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public ChatActivity.ChatMessage getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so a message's id changes if it moves to another
        // position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // A row is inflated and its holder built only when there is no view to recycle; otherwise,
        // the holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_message, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs in both cases, because a recycled row still shows the previous message.
        setupHolder(holder, position);

        return convertView;
    }

    private void setupHolder(ViewHolder holder, int position){
        ChatActivity.ChatMessage msg = getItem(position);
        setAlignment(holder, msg.getIsMe());
        holder.message.setText(msg.getMessage());
        holder.messageInfo.setText(msg.getDate());
    }

    public void add(ChatActivity.ChatMessage msg) {
        // Does not call notifyDataSetChanged, so the caller must notify for the new row to appear.
        chatMessages.add(msg);
    }

    public void clearAll() {
        chatMessages.clear();
        notifyDataSetChanged();
    }

    private void setAlignment(ViewHolder holder,boolean isMe) {
        // Screen density converts the dp margin below into pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        if (isMe) {
            holder.message.setBackgroundResource(R.drawable.chat_bubble_outbound);
            holder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_outbound_text_color));

            RelativeLayout.LayoutParams chatMessageParams = (RelativeLayout.LayoutParams) holder.message.getLayoutParams();
            // The opposite rule is cleared first (a value of 0 removes it), because a recycled row
            // may still carry it from the other alignment.
            chatMessageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            chatMessageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The factor 50 * 0.5 gives 25dp. At density 2.0 that is a 50px margin on the side
            // away from the bubble's anchored edge.
            chatMessageParams.leftMargin = (int)(scale * 50 * 0.5f);
            chatMessageParams.rightMargin = 0;
            holder.message.setLayoutParams(chatMessageParams);

            RelativeLayout.LayoutParams messageInfoParams = (RelativeLayout.LayoutParams) holder.messageInfo.getLayoutParams();
            // The date line is anchored to the same side as the bubble.
            messageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            messageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.messageInfo.setLayoutParams(messageInfoParams);
        } else {
            holder.message.setBackgroundResource(R.drawable.chat_bubble_inbound);
            holder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_inbound_text_color));

            RelativeLayout.LayoutParams chatMessageParams = (RelativeLayout.LayoutParams) holder.message.getLayoutParams();
            // Mirrors the own-message case: the right rule is cleared, and the 25dp margin goes on
            // the right.
            chatMessageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            chatMessageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            chatMessageParams.rightMargin = (int)(scale * 50 * 0.5f);
            chatMessageParams.leftMargin = 0;
            holder.message.setLayoutParams(chatMessageParams);

            RelativeLayout.LayoutParams messageInfoParams = (RelativeLayout.LayoutParams) holder.messageInfo.getLayoutParams();
            messageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            messageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.messageInfo.setLayoutParams(messageInfoParams);
        }
    }

    private ViewHolder createViewHolder(View view){
        ViewHolder holder = new ViewHolder();
        holder.message      = view.findViewById(R.id.message);
        holder.messageInfo  = view.findViewById(R.id.messageInfo);
        return holder;
    }


    private static class ViewHolder {
        public TextView message;
        public TextView messageInfo;
    }
}
