/*
 * Fills two text views from two independent one-shot database reads started in onCreate: the price
 * and currency of the account named by the "desiredPbgMobileAccountDatabaseId" extra, read from
 * Pbg Accounts, and the mediatorPhone child of PAS Contact Details. The reads run in parallel and
 * either may finish first; each callback writes only its own view, so their order does not matter.
 * A cancelled read is ignored and leaves its view with the layout text.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;

import java.util.Objects;

// Activity that shows the price of the desired pbg account and the PAS mediator's phone, to pay through a sudanese bank app

public class SudaneseBankAppsPaymentActivity extends AppCompatActivity {

    private TextView desiredPbgAccountPriceTxt, pasNumberTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sudanese_bank_apps_payment);

        desiredPbgAccountPriceTxt = findViewById(R.id.desired_pbg_account_price_text_view);
        pasNumberTxt = findViewById(R.id.pas_number_text_view);

        // Without extras neither read starts and both views keep their layout text.
        if (getIntent().getExtras() == null) {
            return;
        }
        String desiredPbgMobileAccountDatabaseId = getIntent().getStringExtra("desiredPbgMobileAccountDatabaseId");

        // A single-value listener fires once with the current data and then detaches, so a later
        // price change is not shown on this screen.
        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        PbgMobileAccount pbgMobileAccount = dataSnapshot.getValue(PbgMobileAccount.class);
                        if (pbgMobileAccount != null) {
                            // Price and currency are joined by two spaces, so "150" and "USD" give
                            // "150  USD"; a record that maps to null leaves the view unchanged.
                            desiredPbgAccountPriceTxt.setText(pbgMobileAccount.getFinalPrice() + "  " + pbgMobileAccount.getCurrency());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

        FirebaseDatabase.getInstance().getReference().child("PAS Contact Details")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        //The mediator phone number is read directly from its child node
                        if (dataSnapshot.child("mediatorPhone").getValue() != null) {
                            // toString shows the value whether it is stored as text or as a
                            // number; the null check above guarantees requireNonNull passes.
                            pasNumberTxt.setText(Objects.requireNonNull(dataSnapshot.child("mediatorPhone").getValue()).toString());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
}
