/*
 * Lists and searches accounts from the "Pbg Accounts" node. A live listener keeps
 * mPbgMobileAccounts holding each account whose status is "confirmed", "sold" or "exchanged",
 * updates the counter and reruns the current query, and typing in the search bar reruns it too.
 * pbgAccountsSearchFilter matches case-insensitively on the nickname and on a combined specs
 * string. It fills two highlight lists in step with the matches and hands the matches to the
 * adapter, which shares those highlight lists.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PbgMobileAccountSearchAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    private EditText pbgAccountsSearchBar;
    private PbgMobileAccountSearchAdapter pbgMobileAccountSearchAdapter;
    /**
     * Unfiltered source list; the adapter only receives filtered lists through filter().
     */
    private List<PbgMobileAccount> mPbgMobileAccounts;
    /**
     * Parallel to the filtered list: index i holds the nickname text for the i-th match. It is
     * shared with the adapter, so it is cleared and refilled in place and never replaced.
     */
    private List<Spannable> nicknamesHighlightedSpannables;
    /**
     * Same pairing as the nickname list, holding the specs text of each match.
     */
    private List<Spannable> specsHighlightedSpannables;
    private TextView accountsCounterTxt;

    private DatabaseReference pbgAccountsRef;
    private ValueEventListener pbgAccountsListener;

    //last searched text, to skip filtering again when it didn't change
    private String previousText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View searchFragView = inflater.inflate(R.layout.fragment_search, container, false);

        pbgAccountsSearchBar = searchFragView.findViewById(R.id.pbg_accounts_search_edit_text);
        //accounts counter
        accountsCounterTxt = searchFragView.findViewById(R.id.accounts_counter);

        RecyclerView accountsRecyclerView = searchFragView.findViewById(R.id.pbg_accounts_recycler_view);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mPbgMobileAccounts = new ArrayList<>();
        nicknamesHighlightedSpannables = new ArrayList<>();
        specsHighlightedSpannables = new ArrayList<>();
        // The adapter gets both highlight lists here and reads them by the same index as the
        // accounts passed to filter().
        pbgMobileAccountSearchAdapter = new PbgMobileAccountSearchAdapter(getContext(), mPbgMobileAccounts, nicknamesHighlightedSpannables, specsHighlightedSpannables);
        accountsRecyclerView.setAdapter(pbgMobileAccountSearchAdapter);

        //read accounts
        readPbgMobileAccounts();



        //search bar listener
        pbgAccountsSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The query is trimmed, so adding spaces at either end doesn't rerun the filter.
                String specifiedText = s.toString().trim();
                // The filter runs only when the trimmed query changed since the last edit.
                if(!specifiedText.equals(previousText)) {
                    pbgAccountsSearchFilter(specifiedText);
                }
                previousText = specifiedText;

            }
        });


        return searchFragView;
    }

    @SuppressLint("NotifyDataSetChanged")
    //get accounts and place them in recycler view
    private void readPbgMobileAccounts(){

        pbgAccountsRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts");

        pbgAccountsListener = new ValueEventListener() {


            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                //update the accounts on every change, and show them through the search in the bar
                mPbgMobileAccounts.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    PbgMobileAccount pbgMobileAccount = ds.getValue(PbgMobileAccount.class);

                    // Any other confirmation status keeps an account out of the list and the
                    // counter.
                    if (pbgMobileAccount != null && (pbgMobileAccount.getConfirmationStatus().equals("confirmed") || pbgMobileAccount.getConfirmationStatus().equals("sold") || pbgMobileAccount.getConfirmationStatus().equals("exchanged") )) {
                        mPbgMobileAccounts.add(pbgMobileAccount);
                    }
                }

                //update accounts counter
                String accountsCounter = getString(R.string.available_accounts) + " " + mPbgMobileAccounts.size();
                // The counter shows the total of listed accounts, not the number of search
                // matches. After this update, the current query is run again over the refreshed
                // list.
                accountsCounterTxt.setText(accountsCounter);

                // The adapter holds a filtered copy, so the current query is run over this list.
                pbgAccountsSearchFilter(pbgAccountsSearchBar.getText().toString().trim());


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        pbgAccountsRef.addValueEventListener(pbgAccountsListener);



    }


    /**
     * Rebuilds the matches for specifiedText from mPbgMobileAccounts. An empty query matches every
     * account, because every string contains "".
     */
    @SuppressLint("NotifyDataSetChanged")
    //search and filter pbg accounts
    private void pbgAccountsSearchFilter(String specifiedText){

        List<PbgMobileAccount> filteredPbgAccounts = new ArrayList<>();

        //clear accounts that got highlighted before
        nicknamesHighlightedSpannables.clear();
        specsHighlightedSpannables.clear();

        // The specs string joins id, rating, special characters and weapon skins with " ⭐ ". Any
        // "null" text is then removed, which also covers null fields.
        for(PbgMobileAccount pbgMobileAccount : mPbgMobileAccounts){

            //get all text that considered specs
            String specsText = (pbgMobileAccount.getPbgAccountId() + " ⭐ " + pbgMobileAccount.getRating() + " ⭐ "+ pbgMobileAccount.getSpecialCharacters() + " ⭐ " + pbgMobileAccount.getWeaponsSkins()).replace("null", "");

            //search  text for text relating to nickname or specs
            boolean foundInNickname = pbgMobileAccount.getPbgAccountNickname() != null && pbgMobileAccount.getPbgAccountNickname().toLowerCase().contains(specifiedText.toLowerCase());
            // Letters, digits and spaces are the only characters left in the specs before
            // matching, so "12 ⭐ 4.5" becomes "12  45". The query "45" matches it, but "4.5" does
            // not. The highlight below searches the unstripped text, so such a match may show no
            // highlight.
            boolean foundInSpecs = specsText.toLowerCase().replaceAll("[^\\dA-Za-z ]","").contains(specifiedText.toLowerCase());;

            if (foundInNickname || foundInSpecs){

                //check if nickname or specs was searched
                if(foundInNickname){
                    // Reached only when the nickname is non-null, since foundInNickname checks it.
                    Spannable highlightedNickname = setHighlightedText(pbgMobileAccount.getPbgAccountNickname(), specifiedText.toLowerCase());
                    nicknamesHighlightedSpannables.add(highlightedNickname);

                } else{
                    // Each match adds exactly one entry to each highlight list, keeping both
                    // aligned with filteredPbgAccounts.
                    nicknamesHighlightedSpannables.add(new SpannableString(pbgMobileAccount.getPbgAccountNickname() != null ? pbgMobileAccount.getPbgAccountNickname() : ""));
                }

                if(foundInSpecs){

                    Spannable highlightedSpecs = setHighlightedText(specsText, specifiedText.toLowerCase());
                    specsHighlightedSpannables.add(highlightedSpecs);

                }else{
                    specsHighlightedSpannables.add(new SpannableString(specsText));
                }


                //add to filtered store
                filteredPbgAccounts.add(pbgMobileAccount);

            }

        }

        // The adapter gets the new match list, and the highlight lists have already been refilled
        // in the same order.
        pbgMobileAccountSearchAdapter.filter(filteredPbgAccounts);
    }


    /**
     * Returns textValue with a yellow background on each case-insensitive occurrence of
     * textToHighlight, which callers pass already lowercased. Example: "AbcabC" with "abc" gives
     * spans 0–3 and 3–6. The third pass starts at 4, finds nothing and stops.
     */
    private Spannable setHighlightedText(String textValue, String textToHighlight){

        //convert text to lower case in order to highlight the text even if is not the same case
        String LowerCasetextValue = textValue.toLowerCase();

        //position of first character of specified text to highlight as int
        int startIndex = LowerCasetextValue.indexOf(textToHighlight, 0);
        //endIndex of specified text to highlight
        int endIndex;
        //build a Spannable class using text
        Spannable nicknameHighlightedText = new SpannableString(textValue);

        // i restarts one past the last match start, so overlapping occurrences are found too: "aa"
        // in "aaa" gives 0–2 and 1–3. An empty query adds only zero-length spans, so nothing shows
        // as highlighted.
        for(int i = 0; i < textValue.length() && startIndex != -1; i = startIndex + 1){
            startIndex = textValue.toLowerCase().indexOf(textToHighlight,i);

            if(startIndex != -1){

                endIndex = startIndex + textToHighlight.length();

                //highlight text in yellow
                BackgroundColorSpan highlightSpan = new BackgroundColorSpan(Color.YELLOW);
                nicknameHighlightedText.setSpan(highlightSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            } else{
                break;
            }

        }

        return nicknameHighlightedText;

    }

    /**
     * Detaches the live listener so snapshots stop reaching this fragment's views after they are
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(pbgAccountsRef != null && pbgAccountsListener != null) {
            pbgAccountsRef.removeEventListener(pbgAccountsListener);
        }
    }
}
