/*
 * Shows a fixed carousel of seven weapon skins. Each item has an image, a checkbox with the skin's
 * name and a level NumberPicker whose texts come from string-array resources. onBindViewHolder
 * first fills an item for its position and resets it to unticked. In edit mode it then restores
 * ticks and levels from weaponSkinsWithLevelsList, and last it applies the user's own choices kept
 * in userChecks and userLevels. Ticking a checkbox or turning the picker records the choice by
 * position and sends a local broadcast with action "send_weapon_skins_and_characters_selections"
 * and one extra keyed per weapon. The weapons list, allWeaponsLevels and every switch share one
 * position order, 0 to 6.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilix.android.pbgaccountsstorepas.R;

import java.util.Arrays;
import java.util.List;

/**
 * Positions 0 to 6 are the only index used. They pick the name in weapons, the row in
 * allWeaponsLevels, the image and texts in the bind switch, and the extra key in both listener
 * switches.
 */
public class SellAccountWeaponsCarouselAdapter extends RecyclerView.Adapter<SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder> {
    /**
     * Used to load the level arrays, inflate items and get the LocalBroadcastManager instance the
     * listeners send through.
     */
    public Context mContext;
    /**
     * Skin names in position order. In edit mode an entry of weaponSkinsWithLevelsList counts as
     * this weapon when it contains the name as a substring.
     */
    public List<String> weapons;
    /**
     * Read only when calledFromWhichActivity is "PbgAccountEditActivity". Each entry that contains
     * a weapon's name ticks that weapon. The picker then moves to the level whose text the entry
     * also contains.
     */
    public List<String>weaponSkinsWithLevelsList;
    /**
     * Starts at 1. It becomes 2 on the first bind of position 0 and nothing in this class sets it
     * again.
     */
    public int pass = 1;
    /**
     * Indexed as [position][picker value]. The edit-mode restore uses it to turn a saved level
     * text back into a picker value.
     */
    public String[][]allWeaponsLevels;
    /**
     * Compared by equals in every bind, so it must not be null. Any value other than
     * "PbgAccountEditActivity" skips the edit-mode restore.
     */
    public String calledFromWhichActivity;
    /**
     * The user's own ticks and level picks by position, so that a recycled item shows the state of
     * the weapon it is bound to.
     */
    public SparseBooleanArray userChecks = new SparseBooleanArray();
    /**
     * Picker value by position, written by the value-change listener. It is applied after the
     * edit-mode restore, so the user's latest pick wins over the saved level.
     */
    public SparseIntArray userLevels = new SparseIntArray();
    /**
     * Each array backs a picker with range 0 to 6, and the level listener indexes it with the
     * picker value. So each needs at least seven entries, or setDisplayedValues or the index
     * throws.
     */
    public String[] snowM4Levels, foolM4Levels, lizardM4Levels, jackAkmLevels, glacierAkmLevels,
            pharaohM24Levels, mauveAwmLevels;


    /**
     * Stores the context, the saved list and the caller name, then loads the seven level arrays.
     * None of these fields is replaced later.
     */
    public SellAccountWeaponsCarouselAdapter(Context context, List<String> weaponSkinsWithLevelsList, String calledFromWhichActivity) {

        mContext = context;
        this.weaponSkinsWithLevelsList = weaponSkinsWithLevelsList;
        this.calledFromWhichActivity = calledFromWhichActivity;

        // Order must stay in step with the switch cases and allWeaponsLevels. Position 0 here is
        // the skin whose levels are snowM4Levels.
        weapons = Arrays.asList("Glacier M416", "The Fool M416", "Lizard Roar M416", "Jack-O-Lantern AKM",
                "Glacier AKM", "Pharaoh M24", "Mauve Avenger AWM");

                // Loaded once here, so every bind reuses the same arrays instead of reading
                // resources again.
                snowM4Levels = context.getResources().getStringArray(R.array.snow_m416_levels);
                foolM4Levels = context.getResources().getStringArray(R.array.fool_m416_levels);
                lizardM4Levels = context.getResources().getStringArray(R.array.lizard_m416_levels);
                jackAkmLevels = context.getResources().getStringArray(R.array.jack_AKM_levels);
                glacierAkmLevels = context.getResources().getStringArray(R.array.glacier_AKM_levels);
                pharaohM24Levels = context.getResources().getStringArray(R.array.pharaoh_might_levels);
                mauveAwmLevels = context.getResources().getStringArray(R.array.mauve_AWM_levels);

        //  Merge all levels string arrays into one array of arrays
        allWeaponsLevels = new String[][]{snowM4Levels, foolM4Levels, lizardM4Levels,
                                            jackAkmLevels, glacierAkmLevels, pharaohM24Levels, mauveAwmLevels};
    }

    @NonNull
    @Override
    public WeaponsCarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.sell_account_weapon_skin_carousel_item, parent,false);
        return new WeaponsCarouselViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WeaponsCarouselViewHolder holder, int position) {

        // Each case sets the image, the checkbox text and a disabled picker with values 0 to 6
        // shown as that weapon's level texts. A position outside 0 to 6 matches no case.
        switch (position){
            case 0://Glacier M416 set for sell account and edit account
                // On the first bind both this block and the next one run, because pass is already
                // 2 when the second check is made. Every later bind of position 0 runs only the
                // second block.
                if(pass == 1) {
                    pass++;//when pass is equal to 1 just go forward and set weapon name, skin and levels
                    holder.weaponSkin.setImageResource(R.drawable.m4_glacier_transp);
                    // A scale of -1 mirrors the image horizontally.
                    holder.weaponSkin.setScaleX(-1);
                    holder.weaponSkinNameCheckBox.setText(R.string.snow_m416);
                    //Disable picker widget until checkbox is ticked
                    holder.weaponLevelsPicker.setEnabled(false);
                    holder.weaponLevelsPicker.setMinValue(0);
                    holder.weaponLevelsPicker.setMaxValue(6);
                    // After this, picker value n displays snowM4Levels[n], so value 0 shows the
                    // first level text.
                    holder.weaponLevelsPicker.setDisplayedValues(snowM4Levels);
                }
                // once pass is equal to 2 the weapon is set again. No notifyItemChanged here: a bind
                // runs while the RecyclerView computes its layout, where a notify throws.
                if(pass == 2){

                    holder.weaponSkin.setImageResource(R.drawable.m4_glacier_transp);
                    holder.weaponSkin.setScaleX(-1);
                    holder.weaponSkinNameCheckBox.setText(R.string.snow_m416);
                    //Disable picker widget until checkbox is ticked
                    holder.weaponLevelsPicker.setEnabled(false);
                    holder.weaponLevelsPicker.setMinValue(0);
                    holder.weaponLevelsPicker.setMaxValue(6);
                    holder.weaponLevelsPicker.setDisplayedValues(snowM4Levels);
                }
                break;
            case 1://The Fool M416
                holder.weaponSkin.setImageResource(R.drawable.m4_fool_transp);
                holder.weaponSkinNameCheckBox.setText(R.string.fool_m416);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                // Same picker setup as position 0, with the second weapon's level texts.
                holder.weaponLevelsPicker.setDisplayedValues(foolM4Levels);
                break;
            case 2://Lizard M416
                holder.weaponSkin.setImageResource(R.drawable.m4_lizard_transp);
                holder.weaponSkinNameCheckBox.setText(R.string.Lizard_m416);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                holder.weaponLevelsPicker.setDisplayedValues(lizardM4Levels);
                break;
            case 3://Jack Akm
                holder.weaponSkin.setImageResource(R.drawable.akm_jack_transp);
                holder.weaponSkinNameCheckBox.setText(R.string.jack_akm);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                holder.weaponLevelsPicker.setDisplayedValues(jackAkmLevels);
                break;
            case 4://Glacier Akm
                holder.weaponSkin.setImageResource(R.drawable.akm_glacier_transp);
                holder.weaponSkinNameCheckBox.setText(R.string.glacier_akm);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                holder.weaponLevelsPicker.setDisplayedValues(glacierAkmLevels);
                break;
            case 5://Pharaoh M24
                holder.weaponSkin.setImageResource(R.drawable.m24_pharaoh_transp);
                // Mirrored like positions 0 and 6.
                holder.weaponSkin.setScaleX(-1);
                holder.weaponSkinNameCheckBox.setText(R.string.pharaoh_m24);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                holder.weaponLevelsPicker.setDisplayedValues(pharaohM24Levels);
                break;
            case 6://Mauve Avenger AWM
                holder.weaponSkin.setImageResource(R.drawable.awm_mauve_transp);
                holder.weaponSkin.setScaleX(-1);
                holder.weaponSkinNameCheckBox.setText(R.string.mauve_awm);
                //Disable picker widget until checkbox is ticked
                holder.weaponLevelsPicker.setEnabled(false);
                holder.weaponLevelsPicker.setMinValue(0);
                holder.weaponLevelsPicker.setMaxValue(6);
                holder.weaponLevelsPicker.setDisplayedValues(mauveAwmLevels);
                break;
        }
        // A recycled item still holds the listener and the state of the position it showed
        // before. The listener is cleared so that the states set below broadcast nothing.
        holder.weaponSkinNameCheckBox.setOnCheckedChangeListener(null);
        // This unticked, hidden, value-0 state is the default. The edit-mode and user-choice steps
        // below may replace it.
        holder.weaponSkinNameCheckBox.setChecked(false);
        holder.levelText.setVisibility(View.INVISIBLE);
        holder.weaponLevelsPicker.setVisibility(View.INVISIBLE);
        // With the range fixed at 0 to 6, value 0 is always valid whatever value the recycled
        // picker held.
        holder.weaponLevelsPicker.setValue(0);
        //Display weapons checkboxes and levels selection for the user edit account
        if(calledFromWhichActivity.equals("PbgAccountEditActivity")){

            // Runs for every entry, so several matching entries each tick the same item again. The
            // picker is enabled only when a level text is also found in the entry.
            for (String weaponSkinWithLevel : weaponSkinsWithLevelsList ){

                if(weaponSkinWithLevel.contains(weapons.get(position))){
                    holder.weaponSkinNameCheckBox.setChecked(true);
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.weaponLevelsPicker.setVisibility(View.VISIBLE);

                    // Levels are tested in rising index order and a later match replaces an
                    // earlier one. If an entry contains the texts of both level 2 and level 5, the
                    // picker ends at 5.
                    for(int levelPosition = 0; levelPosition < allWeaponsLevels[position].length; levelPosition++ ){

                        if(weaponSkinWithLevel.contains(allWeaponsLevels[position][levelPosition])){
                            holder.weaponLevelsPicker.setValue(levelPosition);
                            holder.weaponLevelsPicker.setEnabled(true);
                        }
                    }
                }
            }
        }
        // indexOfKey separates never touched from unticked. A weapon the user never toggled keeps
        // its edit-mode state, while an explicit untick hides a saved weapon.
        if(userChecks.indexOfKey(position) >= 0){
            boolean isChecked = userChecks.get(position);
            holder.weaponSkinNameCheckBox.setChecked(isChecked);
            holder.levelText.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            holder.weaponLevelsPicker.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            holder.weaponLevelsPicker.setEnabled(isChecked);
        }
        if(userLevels.indexOfKey(position) >= 0){
            // Runs even when the item is unticked, so a level picked before unticking comes back
            // when the weapon is ticked again.
            holder.weaponLevelsPicker.setValue(userLevels.get(position));
        }


        //When a weapon checkbox is checked then display level text and levels selection number picker
            holder.weaponSkinNameCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Stored first so that a rebind after scrolling shows this state instead of the
                // saved list's state.
                userChecks.put(position, isChecked);
                // Each intent carries just one extra, so the receiver gets one weapon's change per
                // broadcast.
                Intent weaponsAndCharactersDataIntent = new Intent("send_weapon_skins_and_characters_selections");
                // A tick shows and enables the picker but sends no level. A level is broadcast
                // only when the picker value later changes.
                if(isChecked) {
                    //Display the levels number picker
                    holder.weaponLevelsPicker.setVisibility(View.VISIBLE);
                    holder.levelText.setVisibility(View.VISIBLE);
                    //then enable level selection
                    holder.weaponLevelsPicker.setEnabled(true);
                    // The key names the weapon by position, and the value is "checked". For
                    // example, ticking position 3 sends isJackChecked=checked.
                    switch (position){
                        case 0:
                            weaponsAndCharactersDataIntent.putExtra("isSnowChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 1:
                            weaponsAndCharactersDataIntent.putExtra("isFoolChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 2:
                            weaponsAndCharactersDataIntent.putExtra("isLizardChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;

                        case 3:
                            weaponsAndCharactersDataIntent.putExtra("isJackChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 4:
                            weaponsAndCharactersDataIntent.putExtra("isGlacierChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 5:
                            weaponsAndCharactersDataIntent.putExtra("isPharaohChecked", "checked");

                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 6:
                            weaponsAndCharactersDataIntent.putExtra("isMauveChecked", "checked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;

                    }

                }else {
                    holder.weaponLevelsPicker.setVisibility(View.INVISIBLE);
                    //Hidden level text must occupy the screen view space
                    holder.levelText.setVisibility(View.INVISIBLE);
                    //disable level selection when checkbox is unchecked
                    holder.weaponLevelsPicker.setEnabled(false);
                    // Same keys as the ticked branch, with the value "unChecked". The stored level
                    // in userLevels is kept.
                    switch (position){
                        case 0:
                            weaponsAndCharactersDataIntent.putExtra("isSnowChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 1:
                            weaponsAndCharactersDataIntent.putExtra("isFoolChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 2:
                            weaponsAndCharactersDataIntent.putExtra("isLizardChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 3:
                            weaponsAndCharactersDataIntent.putExtra("isJackChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 4:
                            weaponsAndCharactersDataIntent.putExtra("isGlacierChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 5:
                            weaponsAndCharactersDataIntent.putExtra("isPharaohChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;
                        case 6:
                            weaponsAndCharactersDataIntent.putExtra("isMauveChecked","unChecked");
                            //Broadcast the weapon selection
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                            break;

                    }

                }
            });


        //Pick levels for selected weapons
        holder.weaponLevelsPicker.setOnValueChangedListener((picker, oldVal, newVal) ->{
            // newVal is the picker index, so it also indexes the weapon's level array.
            userLevels.put(position, newVal);
            Intent weaponsAndCharactersDataIntent = new Intent("send_weapon_skins_and_characters_selections");
            switch(position){
                case 0:
                    // With newVal 2 the extra snowLevel becomes "Glacier M416 - " followed by
                    // snowM4Levels[2]. This is the weapon name, a dash and the level text.
                    weaponsAndCharactersDataIntent.putExtra("snowLevel","Glacier M416 - " + snowM4Levels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;
                case 1:
                    // Each case sends the weapon name, " - " and the chosen level text under a key
                    // for that weapon. For example, newVal 4 sends foolLevel as "The Fool M416 - "
                    // followed by foolM4Levels[4].
                    weaponsAndCharactersDataIntent.putExtra("foolLevel","The Fool M416 - " + foolM4Levels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;
                case 2:
                    weaponsAndCharactersDataIntent.putExtra("lizardLevel","Lizard Roar M416 - " + lizardM4Levels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;

                case 3:
                    weaponsAndCharactersDataIntent.putExtra("jackLevel","Jack-O-Lantern AKM - " + jackAkmLevels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;
                case 4:
                    weaponsAndCharactersDataIntent.putExtra("glacierLevel","Glacier AKM - " + glacierAkmLevels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;
                case 5:
                    weaponsAndCharactersDataIntent.putExtra("pharaohLevel","Pharaoh M24 - " + pharaohM24Levels[newVal]);

                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;
                case 6:
                    weaponsAndCharactersDataIntent.putExtra("mauveLevel","Mauve Avenger AWM - " + mauveAwmLevels[newVal]);
                    //Broadcast the weapon selection
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(weaponsAndCharactersDataIntent);
                    break;

            }
        });

    }

    @Override
    public int getItemCount() {
        // Fixed at seven, matching the size of weapons, the rows of allWeaponsLevels and the
        // switch cases. A new weapon needs all of them changed together.
        return 7;
    }

    /**
     * Holds the four views of one item, found once when it is created and reused on every bind.
     */
    public static class WeaponsCarouselViewHolder extends RecyclerView.ViewHolder{
        public ImageView weaponSkin;
        public CheckBox weaponSkinNameCheckBox;
        public TextView levelText;
        public NumberPicker weaponLevelsPicker;

        /**
         * The ids must exist in sell_account_weapon_skin_carousel_item, or the fields are null and
         * binding fails.
         */
        public WeaponsCarouselViewHolder(@NonNull View itemView) {
            super(itemView);
            weaponSkin = itemView.findViewById(R.id.weapon_skin_img);
            weaponSkinNameCheckBox = itemView.findViewById(R.id.weapon_skin_name_checkBox);
            levelText = itemView.findViewById(R.id.level_txt);
            weaponLevelsPicker = itemView.findViewById(R.id.levels_picker);
        }
    }
}
