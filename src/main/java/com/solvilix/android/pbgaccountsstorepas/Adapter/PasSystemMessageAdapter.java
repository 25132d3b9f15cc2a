/*
 * Shows system messages as rows of subject, text and time. onCreateViewHolder inflates a row,
 * ViewHolder finds its three text views once, and onBindViewHolder copies the three fields of the
 * message at that position into them. Rows have no click handling and no network reads; the
 * adapter only reflects the list it was given.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilix.android.pbgaccountsstorepas.Model.PasSystemMessage;
import com.solvilix.android.pbgaccountsstorepas.R;

import java.util.List;

public class PasSystemMessageAdapter extends RecyclerView.Adapter<PasSystemMessageAdapter.ViewHolder> {

    public Context mContext;
    /**
     * Backing list indexed by RecyclerView position; getItemCount reports its size each time it is
     * called.
     */
    public List<PasSystemMessage> pasSystemMessageList;

    public PasSystemMessageAdapter(Context mContext, List<PasSystemMessage> pasSystemMessageList) {
        this.mContext = mContext;
        this.pasSystemMessageList = pasSystemMessageList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pas_system_message_item,parent,false);
        return new PasSystemMessageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position comes from RecyclerView and must lie within the list's current size, or get
        // throws.
        PasSystemMessage pasSystemMessage = pasSystemMessageList.get(position);

        // Null fields clear their TextView, so a reused row shows nothing of the previous message.
        if(pasSystemMessage.getMessageSubject() != null){
            holder.messageSubject.setText(pasSystemMessage.getMessageSubject());
        }else{
            holder.messageSubject.setText(null);
        }

        if(pasSystemMessage.getMessageText() != null){
            holder.messageText.setText(pasSystemMessage.getMessageText());
        }else{
            holder.messageText.setText(null);
        }

        // The time is shown exactly as stored, without formatting.
        if(pasSystemMessage.getMessageTime() != null){
            holder.messageTime.setText(pasSystemMessage.getMessageTime());
        }else{
            holder.messageTime.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return pasSystemMessageList.size();
    }

    /**
     * Each view is found by its own id, so the order of the lookups below does not matter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView messageSubject,messageText,messageTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            messageTime = itemView.findViewById(R.id.message_time);
            messageSubject = itemView.findViewById(R.id.message_subject);
            messageText = itemView.findViewById(R.id.message_text);
        }
    }
}
