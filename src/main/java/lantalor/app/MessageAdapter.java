/*
 * Binds a list of MessageItem to chat rows in a RecyclerView. User messages align to the end with
 * the bubble_user background, others to the start with bubble, and web URLs become tappable links.
 * The list is held by reference, so whoever changes it must call the adapter's notify methods.
 */
package lantalor.app;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

    /**
     * The caller's list itself, not a copy.
     */
    private final List<MessageItem> messages;

    public MessageAdapter(List<MessageItem> messages) {
        this.messages = messages;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        MessageItem item = messages.get(position);

        holder.msg.setText(item.text);

        // LinkMovementMethod is what makes the linkified URLs respond to taps.
        holder.msg.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        holder.msg.setMovementMethod(LinkMovementMethod.getInstance());

        // Both branches set gravity and background, so a recycled row never keeps the previous
        // message's side.
        if (item.isUser) {
            holder.row.setGravity(Gravity.END);
            holder.msg.setBackgroundResource(R.drawable.bubble_user);
        } else {
            holder.row.setGravity(Gravity.START);
            holder.msg.setBackgroundResource(R.drawable.bubble);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class Holder extends RecyclerView.ViewHolder {

        TextView msg;
        LinearLayout row;

        Holder(View view) {
            super(view);
            msg = view.findViewById(R.id.msg_text);
            // The root of item_message must be a LinearLayout, or this cast throws.
            row = (LinearLayout) view;
        }
    }
}
