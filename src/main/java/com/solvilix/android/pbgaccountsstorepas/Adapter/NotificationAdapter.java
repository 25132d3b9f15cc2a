/*
 * Binds a user's notifications into rows showing who caused each one, what happened and when, and
 * lets the user open the related account or delete the notification. onBindViewHolder branches on
 * type. "comment" and "mention" rows get local text, an unread background and a click that marks
 * the record clicked in Firebase and then routes by the account's confirmationStatus. Other types
 * read the mediator phone from Firebase and build "purchase" or "exchange" text from it. Every row
 * gets a long-click delete dialog, getNotifier fills the notifier's name and avatar, and view tags
 * set during binding let late Firebase replies skip rows that have since been rebound.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.Notification;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.PbgAccountStoreDetailsActivity;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public Context mContext;
    /**
     * Backing list indexed by RecyclerView position; a click also changes a notification's clicked
     * flag in place.
     */
    public List<Notification> notificationList;
    /**
     * Last mediator phone read from PAS Contact Details. All rows share it and each read
     * overwrites it; a read with no mediatorPhone keeps the older value, or the empty string.
     */
    public String currentPasMediatorPhoneNumber = "";

    public NotificationAdapter(Context mContext, List<Notification> notificationList) {
        this.mContext = mContext;
        this.notificationList = notificationList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_item,parent,false);
        return new NotificationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification notification = notificationList.get(position);


        // The username and avatar come from Users/<notifierId> and are filled in only when that
        // asynchronous read returns; a reused row is cleared first. The tags name what this row
        // now shows, so a read for an earlier bind writes nothing.
        holder.notifierUsername.setText(null);
        holder.notifierProfileImage.setImageResource(R.drawable.user_profile_img_3);
        holder.notifierUsername.setTag(notification.getNotifierId());
        // The tag is the Notification object itself, and the PAS Contact Details reply compares
        // against it by reference.
        holder.notificationText.setTag(notification);
        getNotifier(holder.notifierProfileImage,holder.notifierUsername,notification.getNotifierId());
        // The time is shown as the stored string, with no formatting.
        holder.notificationTime.setText(notification.getNotificationTime());

        // Both types share the click handling and unread background; only the text differs.
        // Example: a comment whose text is "M416" shows the commented_on_pubg string followed by "
        // (M416)".
        if(notification.getType().equals("comment") || notification.getType().equals("mention")){
            String commentText = "";
            if(notification.getType().equals("comment")){
                commentText = mContext.getString(R.string.commented_on_pubg)+" ("+notification.getNotificationText()+")";
            }
            if(notification.getType().equals("mention")){
                commentText = mContext.getString(R.string.mentioned_you);
            }
            holder.notificationText.setText(commentText);

            // "not clicked" tints the row with commentColor as unread and "clicked" clears it; any
            // other value leaves the background untouched.
            if(notification.getIsNotificationClicked().equals("not clicked")){
                holder.itemView.setBackground(ContextCompat.getDrawable(mContext,R.color.commentColor));
            }
            if(notification.getIsNotificationClicked().equals("clicked")){
                holder.itemView.setBackground(null);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row loses its unread background at once, before the database write
                    // returns.
                    holder.itemView.setBackground(null);

                    HashMap<String,Object> notificationClickedMap = new HashMap<>();
                    notificationClickedMap.put("isNotificationClicked","clicked");

                    // Writes only isNotificationClicked under
                    // Notifications/<receiverId>/<pbgAccountDatabaseId>/<notificationId>; the
                    // write's result is not checked.
                    FirebaseDatabase.getInstance().getReference().child("Notifications")
                            .child(notification.getReceiverId())
                            .child(notification.getPbgAccountDatabaseId())
                            .child(notification.getNotificationId()).updateChildren(notificationClickedMap);

                    // The model is updated as well, so a later rebind shows this row as read
                    // without reloading the data.
                    notification.setIsNotificationClicked("clicked");

                    // Reads the account once to decide where the tap leads.
                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                            .child(notification.getPbgAccountDatabaseId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String accountConfirmatioStatus = "";

                            // A missing status leaves the empty string, which matches no branch
                            // below, so the tap only marks the notification read.
                            if(snapshot.child("confirmationStatus").getValue() != null){
                                accountConfirmatioStatus = (String) snapshot.child("confirmationStatus").getValue();
                            }

                            // A confirmed account opens the details screen with comments shown,
                            // passing the notification's receiver as the account owner id.
                            if(accountConfirmatioStatus != null && accountConfirmatioStatus.equals("confirmed")){
                                Intent intent = new Intent(mContext, PbgAccountStoreDetailsActivity.class);
                                intent.putExtra("pbgAccountDatabaseId",notification.getPbgAccountDatabaseId());
                                intent.putExtra("pbgAccountOwnerId",notification.getReceiverId());
                                intent.putExtra("showComments","show");
                                mContext.startActivity(intent);
                            }else if(accountConfirmatioStatus != null && (accountConfirmatioStatus.equals("sold") || accountConfirmatioStatus.equals("exchanged"))){
                                // A sold or exchanged account is shown in the store instead; this
                                // cast needs the adapter to have been built with a MainActivity
                                // context.
                                MainActivity mainActivity = (MainActivity) mContext;
                                mainActivity.openStoreFragment();
                                mainActivity.scrollToPubgAccountOnStoreFragmentAndShowCommentsPopup(notification.getPbgAccountDatabaseId());
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            });
        }else{
            // A reused row drops a comment row's click action, unread background and text.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);
            holder.notificationText.setText(null);
            // One read per bind; its reply arrives later and fills the text that was just cleared.
            FirebaseDatabase.getInstance().getReference().child("PAS Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.child("mediatorPhone").getValue() != null){
                        currentPasMediatorPhoneNumber = snapshot.child("mediatorPhone").getValue().toString();
                    }

                    // A stale reply still updates the shared phone field above; it only skips
                    // writing into a row that now shows another notification.
                    if(holder.notificationText.getTag() != notification){
                        return;
                    }

                    if(notification.getType().equals("purchase")){
                        // Example: text "M416" with phone P gives just_started_purchasing, "
                        // (M416) ", through_pas_mediator, a newline and P. Exchange uses the same
                        // layout with its own opening string, and any other type leaves the text
                        // empty.
                        String notificationText = mContext.getString(R.string.just_started_purchasing)+" ("+notification.getNotificationText()+") "+ mContext.getString(R.string.through_pas_mediator)+ "\n"+currentPasMediatorPhoneNumber;
                        holder.notificationText.setText(notificationText);
                    }

                    if(notification.getType().equals("exchange")){
                        String notificationText = mContext.getString(R.string.just_started_exchanging)+" ("+notification.getNotificationText()+") "+ mContext.getString(R.string.through_pas_mediator)+ "\n"+currentPasMediatorPhoneNumber;
                        holder.notificationText.setText(notificationText);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        // Set for every type, so any notification can be deleted by a long press.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Inflated without a parent because the dialog supplies the window that holds it.
                View promtpView = LayoutInflater.from(mContext).inflate(R.layout.notification_delete_prompt,null);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setView(promtpView);
                Button delButton = promtpView.findViewById(R.id.delete_notification_btn);

                AlertDialog ad = alertDialog.create();
                ad.show();
                // Width 700 and height 200, in pixels, applied to the dialog's window after it is
                // shown.
                ad.getWindow().setLayout(700, 200);


                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the delete finishes; a toast reports the
                        // outcome.
                        ad.dismiss();

                        // Removes the same path that a click marks as clicked. This adapter does
                        // not take the item out of its own list here.
                        FirebaseDatabase.getInstance().getReference().child("Notifications").child(notification.getReceiverId())
                                .child(notification.getPbgAccountDatabaseId()).child(notification.getNotificationId()).removeValue()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Toast.makeText(mContext,mContext.getString(R.string.notification_deleted),Toast.LENGTH_SHORT).show();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(mContext,mContext.getString(R.string.notification_delete_fail),Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                });
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Fills the avatar and name from Users/<publisherId>. If the user record is missing, or the
     * row's name view is tagged with another notifier by then, nothing changes. A null username
     * leaves the name as is. An empty image URL resets the avatar to the default image.
     */
    private void getNotifier(CircleImageView imageView, TextView textView, String publisherId){
        FirebaseDatabase.getInstance().getReference().child("Users").child(publisherId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        User user = snapshot.getValue(User.class);
                        if (user != null && publisherId.equals(textView.getTag())) {
                            if(user.getUsername() != null){
                                textView.setText(user.getUsername());
                            }
                            if(user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())){
                                // Cache-only load first, with the default avatar as placeholder;
                                // onError retries the same URL with the default network policy.
                                Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).into(imageView);
                                    }
                                });
                            }else{
                                imageView.setImageResource(R.drawable.user_profile_img_3);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Holds the four row views, each found by id once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CircleImageView notifierProfileImage;
        public TextView notifierUsername;
        public TextView notificationText;
        public TextView notificationTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            notifierProfileImage = itemView.findViewById(R.id.notifier_profile_image);
            notifierUsername = itemView.findViewById(R.id.notifier_username);
            notificationText = itemView.findViewById(R.id.notification_text);
            notificationTime = itemView.findViewById(R.id.notification_time);
        }
    }
}
