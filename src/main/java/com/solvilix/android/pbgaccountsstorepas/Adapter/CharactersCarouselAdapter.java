/*
 * Feeds a RecyclerView carousel from a list of character names, one special_character_item row per
 * name. Each bind matches the name against nine fixed names and, on an exact, case-sensitive
 * match, shows that character's drawable with the name as its caption. The list passed in is the
 * adapter's data, and its size is the item count.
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

public class CharactersCarouselAdapter extends RecyclerView.Adapter<CharactersCarouselAdapter.ViewHolder> {

    public Context mContext;
    public List<String> charactersList;

    public CharactersCarouselAdapter(Context mContext, List<String> charactersList) {
        this.mContext = mContext;
        this.charactersList = charactersList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; the
        // parent is passed only so the row's layout params resolve against it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.special_character_item, viewGroup, false);

        return new CharactersCarouselAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // i is the adapter position, so the list needs an entry at that index, and the entry must
        // be non-null because equals is called on it.
        String character = charactersList.get(i);

        // The checks are separate ifs, but the names are distinct, so at most one branch runs. A
        // name outside the nine, for example "emilia" in lower case, sets neither image nor text,
        // so a reused holder keeps what its previous bind showed.
        if(character.equals("Emilia")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.emilia);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Sophia")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.sophia);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Railey")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.railey);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Sara")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.sara_2);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Andy")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.andy);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Carlo")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.carlo);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Anna")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.anna);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Lorenzo")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.lorenzo);
            viewHolder.carouselCharacterName.setText(character);
        }
        if(character.equals("Laith")){

            viewHolder.carouselCharacterImage.setImageResource(R.drawable.laith);
            viewHolder.carouselCharacterName.setText(character);
        }




    }

    @Override
    public int getItemCount() {
        // Reads the list's current size on every call, so whoever changes the shared list must
        // notify the adapter.
        return charactersList.size();
    }

    /**
     * Looks up the image and name views once per inflated row, so each bind only sets their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView carouselCharacterName;
        public ImageView carouselCharacterImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            carouselCharacterImage = itemView.findViewById(R.id.carousel_character_img);
            carouselCharacterName = itemView.findViewById(R.id.carousel_character_name);

        }
    }
}
