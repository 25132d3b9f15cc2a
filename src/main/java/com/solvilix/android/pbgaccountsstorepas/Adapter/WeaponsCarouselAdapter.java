/*
 * Feeds a RecyclerView carousel from a list of weapon strings, each shaped like a name, a '-' and
 * a level marker, such as "Glacier M416-Lv.3". onCreateViewHolder inflates weapon_skin_item, and
 * CarouselViewHolder caches its image and two text views. onBindViewHolder splits the string,
 * clears the recycled views, then tests the name against a fixed set of skin names. A matching
 * name picks an image, a name string and a level label from that skin's string array. A string
 * whose name matches none of them binds to an empty row.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilix.android.pbgaccountsstorepas.R;

import java.util.List;

public class WeaponsCarouselAdapter extends RecyclerView.Adapter<WeaponsCarouselAdapter.CarouselViewHolder> {

    /**
     * Used both to inflate rows and to load a level string array on each bind that matches a skin.
     */
    public Context mContext;
    /**
     * Stored by reference, not copied. getItemCount and onBindViewHolder read it live, so whoever
     * changes the list must notify the adapter afterwards.
     */
    public List<String> weaponsList;

    public WeaponsCarouselAdapter(Context context, List<String> list) {

        mContext = context;
        weaponsList = list;

    }

    @NonNull
    @Override
    public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to its parent itself. Passing
        // parent still lets the row's layout params resolve against it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.weapon_skin_item, parent, false);
        return new WeaponsCarouselAdapter.CarouselViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {

        // RecyclerView passes a position from 0 to getItemCount() - 1, so this index stays inside
        // the list.
        String weaponInfo = weaponsList.get(position);
        String weaponName = "";
        String weaponLevel = "";

        // Without a '-' both parts stay empty, so no name branch below matches and this holder's
        // views stay cleared.
        if (weaponInfo.contains("-")) {
            // Only the text before the first '-' becomes the name, so "Jack AKM-Lv.2" gives "Jack
            // AKM". A space before the dash stays in the name, but the substring checks below
            // still match.
            weaponName = weaponInfo.substring(0, weaponInfo.indexOf("-"));
            // The level keeps the '-' and everything after it, for example "-Lv.2". Only contains
            // checks read it, so the leading dash does not change any match.
            weaponLevel = weaponInfo.substring(weaponInfo.indexOf("-"));
        }

        // A recycled holder may still show another weapon, so its views start cleared and
        // unmirrored.
        holder.carouselWeaponImage.setImageDrawable(null);
        holder.carouselWeaponImage.setScaleX(1);
        holder.carouselWeaponName.setText(null);
        holder.carouselWeaponLevel.setText(null);

        // The name checks are separate ifs, not else-if, and they match by substring. A name
        // holding two keys runs both branches. The later branch's image and texts win, and a
        // mirroring set by the earlier branch stays.
        if (weaponName.contains("Glacier M416")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.m4_glacier_transp);
            // A scale of -1 mirrors the image horizontally. Only some branches set it, and the
            // bind sets it back to 1 before them.
            holder.carouselWeaponImage.setScaleX(-1);
            holder.carouselWeaponName.setText(R.string.snow_m416);
            // Index i of each level array is the label for Lv.(i+1), and index 6 is the label for
            // MAX. Every array used here therefore needs at least seven entries, or a MAX level
            // throws ArrayIndexOutOfBoundsException.
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.snow_m416_levels);
            // These checks are independent ifs in ascending order, so if the level holds several
            // markers the last match sets the text. If none matches, the level text stays
            // empty.
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        if (weaponName.contains("The Fool M416")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.m4_fool_transp);
            holder.carouselWeaponName.setText(R.string.fool_m416);
            // Each matching bind loads the array from resources again; nothing is cached between
            // binds.
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.fool_m416_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        if (weaponName.contains("Lizard Roar M416")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.m4_lizard_transp);
            holder.carouselWeaponName.setText(R.string.Lizard_m416);
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.lizard_m416_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        // This key is shorter than the others, so any weapon name containing "Jack" gets this
        // skin.
        if (weaponName.contains("Jack")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.akm_jack_transp);
            holder.carouselWeaponName.setText(R.string.jack_akm);
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.jack_AKM_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        if (weaponName.contains("Glacier AKM")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.akm_glacier_transp);
            holder.carouselWeaponName.setText(R.string.glacier_akm);
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.glacier_AKM_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        // Like the Glacier M416 branch, this branch mirrors its image; the bind resets the scale
        // to 1 before any branch runs.
        if (weaponName.contains("Pharaoh M24")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.m24_pharaoh_transp);
            holder.carouselWeaponImage.setScaleX(-1);
            holder.carouselWeaponName.setText(R.string.pharaoh_m24);
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.pharaoh_might_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

        // The last branch, so if a name also matched an earlier key, this branch's image and texts
        // are the ones left showing.
        if (weaponName.contains("Mauve Avenger AWM")) {

            holder.carouselWeaponImage.setImageResource(R.drawable.awm_mauve_transp);
            holder.carouselWeaponImage.setScaleX(-1);
            holder.carouselWeaponName.setText(R.string.mauve_awm);
            String[] weaponLevelsArray = mContext.getResources().getStringArray(R.array.mauve_AWM_levels);
            if (weaponLevel.contains("Lv.1")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[0]);
            }
            if (weaponLevel.contains("Lv.2")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[1]);
            }
            if (weaponLevel.contains("Lv.3")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[2]);
            }
            if (weaponLevel.contains("Lv.4")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[3]);
            }
            if (weaponLevel.contains("Lv.5")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[4]);
            }
            if (weaponLevel.contains("Lv.6")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[5]);
            }
            if (weaponLevel.contains("MAX")) {
                holder.carouselWeaponLevel.setText(weaponLevelsArray[6]);
            }

        }

    }

    @Override
    public int getItemCount() {
        // Counts every string, including those with no '-' or an unknown name, which show as empty
        // rows.
        return weaponsList.size();
    }

    /**
     * Looks up the three views once per inflated row, so binds don't search the view tree each
     * time.
     */
    public static class CarouselViewHolder extends RecyclerView.ViewHolder {

        public ImageView carouselWeaponImage;
        public TextView carouselWeaponName;
        public TextView carouselWeaponLevel;

        public CarouselViewHolder(@NonNull View itemView) {
            super(itemView);

            // These ids must exist in weapon_skin_item. Otherwise findViewById returns null and
            // the first bind throws NullPointerException.
            carouselWeaponImage = itemView.findViewById(R.id.carousel_weapon_img);
            carouselWeaponName = itemView.findViewById(R.id.carousel_weapon_name);
            carouselWeaponLevel = itemView.findViewById(R.id.carousel_weapon_lvl);

        }
    }

}
