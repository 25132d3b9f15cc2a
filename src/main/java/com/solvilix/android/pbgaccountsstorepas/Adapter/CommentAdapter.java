/*
 * Binds a list of Comment objects to rows that show the commenter's name and picture, the comment
 * rendered from HTML, and clickable account mentions. The name and picture come from an
 * asynchronous read of the commenter's Users record, guarded by a view tag so recycled rows stay
 * correct. A mention tap either calls MainActivity directly or starts it with an Intent extra,
 * depending on calledFromWhere. A long press opens a popup, anchored on the view v, that copies
 * the comment and, for its author only, deletes it from the Comments node.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.Comment;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    public Context mContext;
    public List<Comment> commentsList;

    /**
     * Selects how a mention tap navigates: "PbgMobileAccountStoreAdapter" means mContext is the
     * MainActivity itself, and any other value launches MainActivity. It must be non-null, since
     * equals is called on it when a mention is tapped.
     */
    public String calledFromWhere;

    /**
     * Anchor passed to showAtLocation for the long-press popup, so it must be attached to a window
     * when the popup opens.
     */
    public View v;

    public CommentAdapter(Context mContext, List<Comment> commentsList, View v, String calledFromWhere) {
        this.mContext = mContext;
        this.commentsList = commentsList;

        this.v = v;
        this.calledFromWhere = calledFromWhere;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.comment_item, viewGroup, false);
        return new CommentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {

        final Comment comment = commentsList.get(i);

        //load the comment text w/ color (from html)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // Sets the plain rendered text first; when mention data is present, the text is
            // replaced below by the same HTML with clickable spans added.
            viewHolder.comment.setText(Html.fromHtml(comment.getComment(), Html.FROM_HTML_MODE_COMPACT));
        } else {

            viewHolder.comment.setText(Html.fromHtml(comment.getComment()));
        }


        // Username and image are filled asynchronously, after this bind returns. A reused row is
        // cleared first and tagged with this commenter, so a read for an earlier bind writes
        // nothing.
        viewHolder.username.setText(null);
        viewHolder.userProfileImg.setImageResource(R.drawable.user_profile_img_3);
        // The tag is the commenter id that getCommenter compares against before it writes, so the
        // last bind of a row decides which read may fill it.
        viewHolder.username.setTag(comment.getUserId());
        getCommenter(comment.getUserId(), viewHolder.username, viewHolder.userProfileImg);


        //if any account has been mentioned, make the mention redirect to the mentioned account
        if (comment.getMentionedPubgAccountsStartIndexes() != null && comment.getMentionedPubgAccountsEndIndexes() != null && comment.getMentionedPubgAccountsDatabaseIds() != null) {

            Spanned commentTextSpanned;
            Spannable commentTextSpannableResult;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                commentTextSpanned = Html.fromHtml(comment.getComment(), Html.FROM_HTML_MODE_COMPACT);
            } else {

                commentTextSpanned = Html.fromHtml(comment.getComment());
            }

            // Copied into a mutable builder because Html.fromHtml returns a Spanned, and spans can
            // only be added or removed on a Spannable.
            commentTextSpannableResult = new SpannableStringBuilder(commentTextSpanned);


            int startIndex = -1;
            int endIndex = -1;
            //use another counter to print out in the click listener the correct mentioned account database it that corresponds to the correct clickablespan made

                for (int j = 0; j < comment.getMentionedPubgAccountsStartIndexes().size(); j++) {

                     // The indexes count characters of the rendered text, not of the raw HTML.
                     // Each start must be no greater than its end and both must lie within the
                     // text, or setSpan throws. The end and id lists need at least as many entries
                     // as the start list, because they are read at the same j.
                     startIndex = comment.getMentionedPubgAccountsStartIndexes().get(j);

                     endIndex = comment.getMentionedPubgAccountsEndIndexes().get(j);

                    // j changes on each pass, so the click handler captures this final copy to
                    // read the database id that belongs to this span.
                    final int finalI = j;

                    // Example: rendered text "look @acc now" with start 5 and end 9 makes "@acc"
                    // (characters 5 to 8) clickable. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at
                    // either edge outside the span.
                    commentTextSpannableResult.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {

                            if(calledFromWhere.equals("PbgMobileAccountStoreAdapter")){

                                Toast.makeText(mContext, R.string.redirecting, Toast.LENGTH_SHORT).show();

                                //call public method in mainactivity to scroll the store to the account w/ the given database id
                                ((MainActivity) mContext).scrollToPubgAccountOnStoreFragment(comment.getMentionedPubgAccountsDatabaseIds().get(finalI));


                            }else{



                                Toast.makeText(mContext, R.string.redirecting, Toast.LENGTH_SHORT).show();

                                // Starting MainActivity with the id as an extra lets it do the
                                // scroll itself once it opens.
                                Intent mainActivityIntent = new Intent(mContext, MainActivity.class);

                                //let mainactivity scroll to the mentioned account in the store fragment
                                mainActivityIntent.putExtra("databaseIdOfPubgAccountToBeScrolledTo", comment.getMentionedPubgAccountsDatabaseIds().get(finalI));


                                mContext.startActivity(mainActivityIntent);
                            }




                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    // getSpans returns every color span that overlaps the range, including any
                    // wider HTML color span, so the mention keeps only the clickable span's
                    // styling.
                    for (ForegroundColorSpan colorSpan : commentTextSpannableResult.getSpans(startIndex, endIndex, ForegroundColorSpan.class)) {
                        commentTextSpannableResult.removeSpan(colorSpan);
                    }
                }


            viewHolder.comment.setText(commentTextSpannableResult);

            //set movement method to the textview
            viewHolder.comment.setMovementMethod(LinkMovementMethod.getInstance());

        }

        //show copy / delete prompt on comment long click

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                    InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the keyboard first, for example one opened by a comment input field,
                    // so it does not cover the popup.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    LayoutInflater layoutInflater = (LayoutInflater)
                            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View promptView = layoutInflater.inflate(R.layout.delete_comment_prompt, null);

                    final TextView copyCommentText = promptView.findViewById(R.id.copy_comment_txt);
                    TextView deleteCommentText = promptView.findViewById(R.id.delete_comment_txt);

                    //apply gradient colors on all texts

                    float widthGradientText1 = copyCommentText.getPaint().measureText(mContext.getString(R.string.copy_comment));
                    // The gradient runs diagonally from the origin to (text width, text size) with
                    // three color stops; CLAMP repeats the edge colors past those bounds. The
                    // width is measured from the string resource, so it fits only while the view
                    // shows that string.
                    Shader textShaderGradient1 = new LinearGradient(0, 0, widthGradientText1, copyCommentText.getTextSize(), new int[]{Color.parseColor("#f44336"), Color.parseColor("#ffd600"), mContext.getColor(R.color.colorGreen)}, null, Shader.TileMode.CLAMP);
                    copyCommentText.setTextColor(Color.parseColor("#f44336"));
                    // Once a shader is set on the paint, the shader decides the drawn color
                    // instead of the plain text color set just before.
                    copyCommentText.getPaint().setShader(textShaderGradient1);

                    float widthGradientText2 = deleteCommentText.getPaint().measureText(mContext.getString(R.string.delete_comment));
                    Shader textShaderGradient2 = new LinearGradient(0, 0, widthGradientText2, deleteCommentText.getTextSize(), new int[]{Color.parseColor("#f44336"), Color.parseColor("#ffd600"), mContext.getColor(R.color.colorGreen)}, null, Shader.TileMode.CLAMP);
                    deleteCommentText.setTextColor(Color.parseColor("#f44336"));
                    deleteCommentText.getPaint().setShader(textShaderGradient2);


                    int width;
                    int height;
                    final PopupWindow popWindow;

                    DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();



                    width = displaymetrics.widthPixels;
                    height = displaymetrics.heightPixels;

                    // The size starts as screen width by screen height minus 200 px, and true
                    // makes the popup focusable.
                    popWindow = new PopupWindow(promptView, width, height - 200, true);

                    popWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                    // Replaces the height given in the constructor, so the popup is as tall as its
                    // content.
                    popWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

                    popWindow.setAnimationStyle(R.style.PopupAnimation);

                    // Centered on the anchor's window and moved 200 px down from the center.
                    popWindow.showAtLocation(CommentAdapter.this.v, Gravity.CENTER, 0, 200);


                    copyCommentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //copy comment to clipboard
                            ClipboardManager clipboardManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the stored comment string, so any HTML markup in it is copied
                            // as well.
                            ClipData clipData = ClipData.newPlainText("comment", comment.getComment());

                            clipboardManager.setPrimaryClip(clipData);

                            Toast.makeText(mContext, mContext.getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();

                            popWindow.dismiss();


                        }
                    });

                    //only the comment's author can delete it from the firebase database
                    if(FirebaseAuth.getInstance().getCurrentUser() != null && comment.getCommentId() != null && comment.getPubgAccountDatabaseId() != null) {

                        if(FirebaseAuth.getInstance().getCurrentUser().getUid().equals(comment.getUserId())){

                            deleteCommentText.setVisibility(View.VISIBLE);

                            deleteCommentText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The popup stays open until the database write reports back,
                                    // and both outcomes close it.
                                    FirebaseDatabase.getInstance().getReference().child("Comments").child(comment.getPubgAccountDatabaseId()).child(comment.getCommentId()).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                            Toast.makeText(mContext, mContext.getString(R.string.comment_deleted), Toast.LENGTH_SHORT).show();

                                            popWindow.dismiss();


                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {

                                            Toast.makeText(mContext, mContext.getString(R.string.comment_delete_fail), Toast.LENGTH_SHORT).show();

                                            popWindow.dismiss();



                                        }
                                    });


                                }
                            });
                        }
                    }



                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return commentsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView userProfileImg;
        public TextView username;

        public TextView comment;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            userProfileImg = itemView.findViewById(R.id.user_img);
            username = itemView.findViewById(R.id.username);
            comment = itemView.findViewById(R.id.comment_txt);
        }
    }

    /**
     * Performs a one-time read of Users/<commenterId>. A null or empty id skips the read. A
     * missing user, a missing field, a cancelled read or a row tagged with another commenter by
     * then leaves the views as they are.
     */
    private void getCommenter(String commenterId, final TextView username, final ImageView userProfileImg) {

        if (commenterId != null && !TextUtils.isEmpty(commenterId)) {


            FirebaseDatabase.getInstance().getReference().child("Users").child(commenterId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    User user = dataSnapshot.getValue(User.class);

                    if (user != null && commenterId.equals(username.getTag())) {

                        //set the commenter's username
                        if (user.getUsername() != null) {
                            username.setText(user.getUsername());
                        }

                        //load the profile img from cache first, falling back to the network on failure

                        if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {

                            Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(userProfileImg, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {

                                    Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).into(userProfileImg);

                                }
                            });
                        } else {

                            //if the user has not specified a profile img, use the placeholder drawable
                            userProfileImg.setImageResource(R.drawable.user_profile_img_3);
                        }

                    }


                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }
    }


}
