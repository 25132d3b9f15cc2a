/*
 * Shows account search results as RecyclerView rows, each with a thumbnail, a nickname and a
 * star-separated specs line, where per-position highlighted text can replace the nickname and
 * specs. The login flag is read once from shared preferences in the constructor and is not reread
 * by the adapter. Tapping a row either passes the account's database id to the hosting
 * MainActivity so the store list scrolls to it, or shows a login prompt. filter swaps in a new
 * account list and redraws every row.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PbgMobileAccountSearchAdapter extends RecyclerView.Adapter<PbgMobileAccountSearchAdapter.ViewHolder> {
    public Context mContext;
    public List<PbgMobileAccount> mpbgMobileAccounts;
    /**
     * Indexed by the same position as the account list; when non-empty it must hold at least as
     * many entries as there are accounts, and filter does not replace it, so callers keep both
     * lists aligned.
     */
    public List<Spannable> nicknamesHighlightSpannables;
    public List<Spannable> specsHighlightedSpannables;
    /**
     * Boxed flag taken from shared preferences; false when the key has never been written.
     */
    public Boolean isRegistrationCompletedOrLoginSuccessful;

    public PbgMobileAccountSearchAdapter(Context context, List<PbgMobileAccount> pbgMobileAccounts, List<Spannable> pbgMobileAccountsNicknames, List<Spannable> pbgMobileAccountsSpecs) {
        this.mContext = context;
        mpbgMobileAccounts = pbgMobileAccounts;
        nicknamesHighlightSpannables = pbgMobileAccountsNicknames;
        specsHighlightedSpannables = pbgMobileAccountsSpecs;

        // Private preference file whose "isRegistrationSuccessful" key holds the stored login
        // state, defaulting to false.
        SharedPreferences sharedPreferencesRegistrationOrLoginSuccessful = context.getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
        isRegistrationCompletedOrLoginSuccessful = sharedPreferencesRegistrationOrLoginSuccessful.getBoolean("isRegistrationSuccessful",false);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mainItemLayout;
        public CircleImageView pbgAccountThumbnail;
        public TextView pbgAccountNickname, soldTxtView;
        public TextView pbgAccountSpecs;
        public ImageView toDetailsActivityArrow;
        public ViewHolder(View itemView) {
            super(itemView);
            mainItemLayout = itemView.findViewById(R.id.item_main_layout);
            pbgAccountThumbnail = itemView.findViewById(R.id.pbg_account_search_thumbnail);
            pbgAccountNickname = itemView.findViewById(R.id.pbg_account_search_nickname);
            pbgAccountSpecs = itemView.findViewById(R.id.pbg_account_search_specs);
            toDetailsActivityArrow = itemView.findViewById(R.id.to_details_arrow);
            soldTxtView = itemView.findViewById(R.id.sold);
        }
    }

    @NonNull
    @Override
    public PbgMobileAccountSearchAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches each row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.pbg_account_search_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull PbgMobileAccountSearchAdapter.ViewHolder holder, int position) {
        final PbgMobileAccount pbgMobileAccount = mpbgMobileAccounts.get(position);

        if(pbgMobileAccount != null) {
            // The status must be non-null here; "sold" and "exchanged" both show the sold label
            // and red arrow, and any other value hides the label, so both branches reset what a
            // recycled row showed before.
            if(pbgMobileAccount.getConfirmationStatus().equals("sold") || pbgMobileAccount.getConfirmationStatus().equals("exchanged")) {
                holder.soldTxtView.setVisibility(View.VISIBLE);
                holder.toDetailsActivityArrow.setImageResource(R.drawable.ic_red_arrow);
            } else {
                holder.soldTxtView.setVisibility(View.GONE);
                holder.toDetailsActivityArrow.setImageResource(R.drawable.ic_baseline_play_arrow_24);
            }

            if(pbgMobileAccount.getAccountThumbnailUrl() != null && !TextUtils.isEmpty(pbgMobileAccount.getAccountThumbnailUrl())) {
                // The first load reads only Picasso's cache (NetworkPolicy.OFFLINE); a cache miss
                // reaches onError, which repeats the load with network access allowed.
                Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl()).placeholder(R.drawable.helmet).networkPolicy(NetworkPolicy.OFFLINE).into(holder.pbgAccountThumbnail, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl()).placeholder(R.drawable.helmet).into(holder.pbgAccountThumbnail);
                    }
                });
            } else {
                // A reused row drops the previous account's thumbnail.
                Picasso.get().cancelRequest(holder.pbgAccountThumbnail);
                holder.pbgAccountThumbnail.setImageResource(R.drawable.helmet);
            }

            // Missing parts print as "null" and are then stripped, e.g. id "L50", rating "4", no
            // special characters and skins "M4" become "L50 ⭐ 4 ⭐  ⭐ M4"; every occurrence of the
            // text null is removed, including inside a real value.
            String pbgAccountLevelRatingSpecialSkins = pbgMobileAccount.getPbgAccountId() + " ⭐ " + pbgMobileAccount.getRating() + " ⭐ " + pbgMobileAccount.getSpecialCharacters() + " ⭐ " + pbgMobileAccount.getWeaponsSkins();
            pbgAccountLevelRatingSpecialSkins = pbgAccountLevelRatingSpecialSkins.replace("null", "");

            // A non-empty list is read at the row's position, so it is expected to follow the
            // current account order.
            if(!nicknamesHighlightSpannables.isEmpty()) { //use the highlighted nickname when highlight spannables were supplied
                holder.pbgAccountNickname.setText(nicknamesHighlightSpannables.get(position));
            } else holder.pbgAccountNickname.setText(pbgMobileAccount.getPbgAccountNickname());

            if(!specsHighlightedSpannables.isEmpty()) { //use the highlighted specs when highlight spannables were supplied
                holder.pbgAccountSpecs.setText(specsHighlightedSpannables.get(position));
            } else holder.pbgAccountSpecs.setText(pbgAccountLevelRatingSpecialSkins);


            // Set on every bind so the lambda captures the account now shown in this recycled row.
            holder.mainItemLayout.setOnClickListener(view -> {

                // Opening an account needs both a signed-in Firebase user and the stored login
                // flag; failing either falls through to the prompt below.
                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    if(isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {
                        // The cast requires the adapter's context to be MainActivity; any other
                        // context throws ClassCastException on tap.
                        MainActivity mainActivity = (MainActivity) mContext;
                        if (mainActivity != null) {
                            // The database id, not the displayed account id, is what the store
                            // list uses to find the account.
                            mainActivity.scrollToPubgAccountOnStoreFragment(pbgMobileAccount.getPbgAccountDatabaseId());
                            mainActivity.setBottomSpaceNavigationViewCentreItemSelected();
                            mainActivity.hideSideNavigationToolbar();
                        }
                        // Returning here skips the login toast and snackbar.
                        return;
                    }
                }

                // A centred toast explains the login requirement, and the snackbar below has an
                // empty message whose only content is the login action opening
                // registration_and_login_screen.
                Toast loginToast = Toast.makeText(mContext, mContext.getString(R.string.login_first), Toast.LENGTH_SHORT);
                loginToast.setGravity(Gravity.CENTER, 0, 0);
                loginToast.show();

                Snackbar.make(view, "", Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen))
                        .setAction(mContext.getString(R.string.login), view1 -> mContext.startActivity(new Intent(mContext, registration_and_login_screen.class))).show();
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes only from the account list, never from the highlight lists.
        return mpbgMobileAccounts.size();
    }

    public void filter(List<PbgMobileAccount> filterSearchPbgAccountList) {
        // Keeps the passed list itself, and notifyDataSetChanged rebinds every row, while the
        // highlight lists stay as they were.
        mpbgMobileAccounts = filterSearchPbgAccountList;
        notifyDataSetChanged();
    }
}
