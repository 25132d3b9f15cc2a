package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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

/**
 * An Adapter class that interacts with UserOfferedPubgAccounts recycler view that lists all the users
 * PUBG accounts and sets their corresponding properties and behaviours such as when each radio button
 * is checked.
 */
public class UserOfferedPubgAccountsAdapter extends RecyclerView.Adapter<UserOfferedPubgAccountsAdapter.ViewHolder> {

    /*
      The Context of the Activity or Fragment that initiates the adapter
      */
    public Context mContext;

    /**
     * List of pubg Accounts owned by the user
     */
    public List<PbgMobileAccount> userOfferedAccounts;

    /**
     * Holds the Pubg Account database Id of the selected radio to avoid selecting another radio
     */
    public String selectedPubgAccountDatabaseId;

    /**
     * Starts with no account selected. The list is kept by reference, so changes made to it show
     * up after a notify call.
     */
    public UserOfferedPubgAccountsAdapter(Context context, List<PbgMobileAccount> pbgAccountList) {

        selectedPubgAccountDatabaseId = "";
        mContext = context;
        userOfferedAccounts = pbgAccountList;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public CircleImageView pubgAccountThumbnail;
        public TextView pubgAccountNickname, pubgAccountId;
        public RadioButton selectRadioBtn;
        public View itemsSeparatingLine;
        public ViewHolder (View itemVIew){
            super(itemVIew);
            itemsSeparatingLine = itemVIew.findViewById(R.id.separating_line);
            pubgAccountThumbnail = itemVIew.findViewById(R.id.pbg_thumbnail);
            pubgAccountNickname = itemVIew.findViewById(R.id.pbg_nickname);
            pubgAccountId = itemVIew.findViewById(R.id.pbg_id);
            selectRadioBtn = itemVIew.findViewById(R.id.offered_account_select_radio_btn);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.pbg_account_exchange_item, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // With exactly one account the separator is hidden. With none, no rows are bound.
        if(userOfferedAccounts.size() == 1){//If there is only one account hide the item separating lines
            holder.itemsSeparatingLine.setVisibility(View.GONE);
        }else {
            holder.itemsSeparatingLine.setVisibility(View.VISIBLE);
        }

        //extract current item number (position) in the list and load the corresponding item's information
        PbgMobileAccount pbgAccount = userOfferedAccounts.get(position);

        //Check the radio button only for the currently selected account; the listener of the
        //holder's earlier row is dropped first, so this is not taken as a pick
        holder.selectRadioBtn.setOnCheckedChangeListener(null);
        holder.selectRadioBtn.setChecked(pbgAccount.getPbgAccountDatabaseId().equals(selectedPubgAccountDatabaseId));

        //Load the locally(offline) cached Pubg Account image first and load it from the network
        //if it isn't cached
        Picasso.get()
                .load(pbgAccount.getAccountThumbnailUrl())
                .placeholder(R.drawable.helmet)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(holder.pubgAccountThumbnail, new Callback() {
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(pbgAccount.getAccountThumbnailUrl())
                                .placeholder(R.drawable.helmet)
                                .into(holder.pubgAccountThumbnail);
                    }
                });
        holder.pubgAccountNickname.setText(pbgAccount.getPbgAccountNickname());
        holder.pubgAccountId.setText(pbgAccount.getPbgAccountId());
        // Only a tick is handled. Unticking sends nothing and leaves the stored id unchanged.
        holder.selectRadioBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //keep track of the currently selected acc
            if(isChecked) {
                selectedPubgAccountDatabaseId = pbgAccount.getPbgAccountDatabaseId();
                Intent exchangeDataBroadcastIntent = new Intent("send_pubg_account_selection");
                exchangeDataBroadcastIntent.putExtra("selectedPubgAccountDatabaseId",
                        userOfferedAccounts.get(position).getPbgAccountDatabaseId());

                //Broadcast the chosen offered Acc from the Account List
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(exchangeDataBroadcastIntent);
                //If a radio is checked unselect all other radios and only select it
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return userOfferedAccounts.size();
    }
}
