/*
 * Lists users as mention rows the user can pick, and sends a local broadcast when one is tapped.
 * Rows are inflated in onCreateViewHolder, their views are found once in ViewHolder, and
 * onBindViewHolder fills them from the user at the given position. The flow matches the account
 * mention adapter, and both send the same broadcast action with different extras.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MentionUserAdapter extends RecyclerView.Adapter<MentionUserAdapter.ViewHolder> {

    public Context mContext;
    /**
     * Backing list indexed directly by RecyclerView positions; getItemCount reports its current
     * size.
     */
    public List<User> mUsers;

    public MentionUserAdapter(Context mContext, List<User> mUsers) {
        this.mContext = mContext;
        this.mUsers = mUsers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mention_user_item,parent,false);
        return new MentionUserAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = mUsers.get(position);

        if(user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())){
            // Cache-only load first, with the default avatar as placeholder; onError below retries
            // the same URL with the default network policy.
            Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(holder.profileImg, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // Fallback load for a cache miss, which may go to the network.
                    Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).into(holder.profileImg);
                }
            });
        }

        // The username is written only when it is non-empty; a null or empty name writes nothing
        // to the view.
        if(user.getUsername() != null && !TextUtils.isEmpty(user.getUsername())){
            holder.usernameTextView.setText(user.getUsername());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is reported only when both the username and the user id are non-empty.
                if(user.getUsername() != null && user.getId() != null && !TextUtils.isEmpty(user.getUsername()) && !TextUtils.isEmpty(user.getId())){
                    Intent intent = new Intent("send_pubg_account_and_user_mention_selection");
                    // The username and user_database_id extras tell this broadcast apart from the
                    // account one, which carries pubg_account_id and pubg_database_id.
                    intent.putExtra("username",user.getUsername());
                    intent.putExtra("user_database_id",user.getId());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Holds the avatar and name views, each found by id once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CircleImageView profileImg;
        public TextView usernameTextView;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            profileImg = itemView.findViewById(R.id.profile_img);
            usernameTextView = itemView.findViewById(R.id.username_text_view);
        }
    }
}
