/*
 * Shows a list of game accounts as mention rows the user can pick, and reports a tap to the rest
 * of the app by local broadcast. onCreateViewHolder inflates each row, and ViewHolder looks up its
 * image and two text views once. onBindViewHolder then fills those views from the account at that
 * position and installs a click listener for that account. The adapter reads the list it was given
 * directly, so getItemCount and binding follow whatever that list holds when RecyclerView asks.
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

import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MentionPbgAccountAdapter extends RecyclerView.Adapter<MentionPbgAccountAdapter.ViewHolder> {

    /**
     * Context used to inflate rows, load drawable resources and obtain the LocalBroadcastManager
     * that carries the selection.
     */
    public Context mContext;
    /**
     * Backing list indexed by the positions RecyclerView passes in; get(position) throws if the
     * list has shrunk without the adapter being told.
     */
    public List<PbgMobileAccount> mPbgAccounts;

    public MentionPbgAccountAdapter(Context mContext, List<PbgMobileAccount> mPbgAccounts) {
        this.mContext = mContext;
        this.mPbgAccounts = mPbgAccounts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mention_pbg_account_item,parent,false);
        return new MentionPbgAccountAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PbgMobileAccount pbgMobileAccount = mPbgAccounts.get(position);


        if(pbgMobileAccount.getAccountThumbnailUrl() != null && !TextUtils.isEmpty(pbgMobileAccount.getAccountThumbnailUrl())){
            // Picasso tries its cache only (OFFLINE policy), so a cached thumbnail shows without a
            // network request; the helmet placeholder stays until a load finishes.
            Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl()).placeholder(R.drawable.helmet).networkPolicy(NetworkPolicy.OFFLINE).into(holder.thumbnailImg, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // On a cache miss the same URL is fetched again with the default policy, which
                    // may use the network.
                    Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl()).placeholder(R.drawable.helmet).into(holder.thumbnailImg);
                }
            });
        }else{
            // A reused row drops the previous account's thumbnail.
            Picasso.get().cancelRequest(holder.thumbnailImg);
            holder.thumbnailImg.setImageResource(R.drawable.helmet);
        }

        // A null or empty nickname sets null text, so a reused row does not keep the previous
        // account's nickname; the id below is handled the same way.
        if(pbgMobileAccount.getPbgAccountNickname() != null && !TextUtils.isEmpty(pbgMobileAccount.getPbgAccountNickname())){
            holder.pubgAccountNicknameTextView.setText(pbgMobileAccount.getPbgAccountNickname());
        }else{
            holder.pubgAccountNicknameTextView.setText(null);
        }

        if(pbgMobileAccount.getPbgAccountId() != null && !TextUtils.isEmpty(pbgMobileAccount.getPbgAccountId())){
            holder.pubgAccountIdTextView.setText(pbgMobileAccount.getPbgAccountId());
        }else{
            holder.pubgAccountIdTextView.setText(null);
        }

        // The listener captures this bind's account, and each rebind replaces it, so a tap reports
        // the account the row currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is reported only when the account has both a non-empty public id and a
                // non-empty database id; otherwise it does nothing.
                if(pbgMobileAccount.getPbgAccountId() != null && pbgMobileAccount.getPbgAccountDatabaseId() != null && !TextUtils.isEmpty(pbgMobileAccount.getPbgAccountId())
                       && !TextUtils.isEmpty(pbgMobileAccount.getPbgAccountDatabaseId())){
                    // MentionUserAdapter sends the same action; this sender is told apart by its
                    // pubg_account_id and pubg_database_id extras.
                    Intent intent = new Intent("send_pubg_account_and_user_mention_selection");
                    intent.putExtra("pubg_account_id",pbgMobileAccount.getPbgAccountId());
                    intent.putExtra("pubg_database_id",pbgMobileAccount.getPbgAccountDatabaseId());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPbgAccounts.size();
    }

    /**
     * Resolves the row's views once per inflated row, so binding does not call findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView thumbnailImg;
        public TextView pubgAccountNicknameTextView,pubgAccountIdTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnailImg = itemView.findViewById(R.id.thumbnail_img);
            pubgAccountNicknameTextView = itemView.findViewById(R.id.nickname_text_view);
            pubgAccountIdTextView = itemView.findViewById(R.id.pbg_account_id_text_view);
        }
    }
}
