/*
 * Shows a fixed carousel of nine characters, each row an image and a CheckBox labelled with the
 * name, and reports each check change as a local broadcast. The bound position picks the drawable,
 * the label and the broadcast extra key through parallel switch statements, while the characters
 * list gives the name compared with specialCharactersList. A bind sets the check state in layers:
 * it starts unchecked, then in edit mode it is checked when the name is in specialCharactersList,
 * and finally any choice the user made earlier at that position, stored in userChecks, wins. The
 * listener is detached during these steps and attached again only afterwards, so that only the
 * user's own taps are broadcast.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilix.android.pbgaccountsstorepas.R;

import java.util.Arrays;
import java.util.List;

public class SellAccountCharactersCarouselAdapter extends RecyclerView.Adapter<SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder> {

    /**
     * Names in position order. Index i must name the same character as case i in both switch
     * statements of onBindViewHolder.
     */
    public List<String> characters;
    public Context mContext;
    /**
     * Must be non-null, because each bind calls equals on it. Only the exact value
     * "PbgAccountEditActivity" turns on pre-checking.
     */
    public String calledFromWhichActivity;
    /**
     * Names that start out checked. It is iterated on each bind in edit mode, so it must be
     * non-null there.
     */
    public List<String> specialCharactersList;
    /**
     * Cleared on the first bind of position 0 and read only by that check.
     */
    public boolean isFirstPass = true;
    /**
     * The user's own check changes by position, so that a recycled row shows the state of the
     * character it is bound to.
     */
    public SparseBooleanArray userChecks = new SparseBooleanArray();

    public static class CharactersCarouselViewHolder extends RecyclerView.ViewHolder {

        public ImageView characterImg;
        public CheckBox characterName;

        public CharactersCarouselViewHolder(@NonNull View itemView) {
            super(itemView);

            characterImg = itemView.findViewById(R.id.character_img);
            characterName = itemView.findViewById(R.id.character_name_check_box);
        }
    }

    /**
     * The position-to-character order is fixed here and in the switch cases, not taken from the
     * caller.
     */
    public SellAccountCharactersCarouselAdapter(Context mContext, List<String> specialCharactersList, String calledFromWhichActivity) {
        this.mContext = mContext;
        this.specialCharactersList = specialCharactersList;
        // Arrays.asList gives a fixed-size list, so adding or removing a name throws. Positions 0
        // to 8 map to these names in this order.
        this.characters = Arrays.asList("Emilia", "Sophia", "Railey", "Sara", "Andy", "Carlo", "Anna", "Lorenzo", "Laith");
        this.calledFromWhichActivity = calledFromWhichActivity;
    }

    @NonNull
    @Override
    public CharactersCarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.sell_account_special_character_carousel_item, parent, false);
        return new CharactersCarouselViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CharactersCarouselViewHolder holder, int position) {
        // Positions past 8 match no case and would keep the recycled row's old image and text.
        // getItemCount returns 9, so they are never bound.
        switch (position) {
            case 0: {
                holder.characterImg.setImageResource(R.drawable.emilia);
                holder.characterName.setText("Emilia");
                // Only execute this once, on the first bind. No notifyItemChanged on later binds: a
                // bind runs while the RecyclerView lays out or scrolls, where a notify throws.
                if (isFirstPass) {
                    isFirstPass = false;
                }
                break;
            }
            case 1: {
                holder.characterImg.setImageResource(R.drawable.sophia);
                holder.characterName.setText("Sophia");
                break;
            }
            case 2: {
                holder.characterImg.setImageResource(R.drawable.railey);
                holder.characterName.setText("Railey");
                break;
            }
            case 3: {
                holder.characterImg.setImageResource(R.drawable.sara_2);
                holder.characterName.setText("Sara");
                break;
            }
            case 4: {
                holder.characterImg.setImageResource(R.drawable.andy);
                holder.characterName.setText("Andy");
                break;
            }
            case 5: {
                holder.characterImg.setImageResource(R.drawable.carlo);
                holder.characterName.setText("Carlo");
                break;
            }
            case 6: {
                holder.characterImg.setImageResource(R.drawable.anna);
                holder.characterName.setText("Anna");
                break;
            }
            case 7: {
                holder.characterImg.setImageResource(R.drawable.lorenzo);
                holder.characterName.setText("Lorenzo");
                break;
            }
            case 8: {
                holder.characterImg.setImageResource(R.drawable.laith);
                holder.characterName.setText("Laith");
                break;
            }
        }
        // A recycled row still holds the listener of the position it showed before. It is cleared
        // so that the states set below broadcast nothing.
        holder.characterName.setOnCheckedChangeListener(null);
        // Starting every bind unchecked stops a recycled row from keeping the check of the
        // character it showed before.
        holder.characterName.setChecked(false);
        // Make this condition, so that only in the case the PbgAccountEditActivity made
        // a call to this adapter, the checkbox is set as checked
        if (calledFromWhichActivity.equals("PbgAccountEditActivity")) {
            // Now make a for loop to check if the character we are checking for, its in the specialCharactersList
            for (String characterFromList : specialCharactersList) {
                // The match is exact and case-sensitive. For example, the list ["Sara", "Laith"]
                // checks positions 3 and 8.
                if (characterFromList.equals(characters.get(position))) {
                    holder.characterName.setChecked(true);
                }
            }
        }
        // indexOfKey is at least 0 only when the user has toggled this position, so that choice
        // overrides the edit-mode list. For example, with "Sara" in the list and the user
        // unchecking it, userChecks holds {3: false} and the row stays unchecked on rebind.
        if (userChecks.indexOfKey(position) >= 0) {
            holder.characterName.setChecked(userChecks.get(position));
        }

        // Set a check listener to know when we check/uncheck this item
        holder.characterName.setOnCheckedChangeListener((buttonView, isChecked) -> {
            /** Whichever character this is, put its check state in an extra under that
             * character's own key and send it locally, so the listening activity can
             * register the selection */

            userChecks.put(position, isChecked);
            // Each change sends a new Intent with this action and exactly one extra, keyed
            // "is<Name>Checked". Receivers must register for this action string.
            Intent i = new Intent("send_weapon_skins_and_characters_selections");

            // The extra's value is the string "checked" here and "unChecked" in the else branch,
            // not a boolean.
            if (isChecked) {
                switch (position) {
                    case 0: {
                        i.putExtra("isEmiliaChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 1: {
                        i.putExtra("isSophiaChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 2: {
                        i.putExtra("isRaileyChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 3:
                        i.putExtra("isSaraChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    case 4: {
                        i.putExtra("isAndyChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 5: {
                        i.putExtra("isCarloChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 6: {
                        i.putExtra("isAnnaChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 7:
                        i.putExtra("isLorenzoChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    case 8: {
                        i.putExtra("isLaithChecked", "checked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                }
            } else {
                switch (position) {
                    case 0: {
                        i.putExtra("isEmiliaChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 1: {
                        i.putExtra("isSophiaChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 2: {
                        i.putExtra("isRaileyChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 3:
                        i.putExtra("isSaraChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    case 4: {
                        i.putExtra("isAndyChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 5: {
                        i.putExtra("isCarloChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 6: {
                        i.putExtra("isAnnaChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                    case 7:
                        i.putExtra("isLorenzoChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    case 8: {
                        i.putExtra("isLaithChecked", "unChecked");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // This fixed count matches the nine names in the characters list and the nine switch
        // cases. Changing one of them needs all three changed together.
        return 9;
    }
}
