/*
 * Lets the buyer choose how to pay. onCreate copies three string extras from the launching intent
 * into fields. Each of the two buttons shows a pressed background briefly, then starts its payment
 * activity with the same three extras under the same keys. The fields are read only by the click
 * listeners, so they keep whatever arrived when the screen was created.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PaymentMethodChooseActivity extends AppCompatActivity {

    // strings that have extras :
    private String desiredpbgMobileAccountDatabaseId = "";
    private String ownerId = "";
    private String buyerId = "";

    // Buttons :
    // button for paying with sudanese app
    private Button payThroughSudaneseBankBtn;
    // Paypal button
    private Button payThroughPaypalButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method_choose);
        // pay through sudanese bank
        payThroughSudaneseBankBtn = findViewById(R.id.pay_through_sudanese_bank_btn);
        // pay through paypal
        payThroughPaypalButton = findViewById(R.id.pay_through_paypal_btn);

        // get the extras
        if (getIntent().getExtras() != null) {
            // The fields stay empty when the intent has no extras at all. If extras exist but a
            // key is absent, getStringExtra gives null, and that null is forwarded unchanged.
            desiredpbgMobileAccountDatabaseId = getIntent().getStringExtra("desiredPbgMobileAccountDatabaseId");
            ownerId = getIntent().getStringExtra("ownerId");
            buyerId = getIntent().getStringExtra("buyerId");
        }

        // pay through sudanese banking app button
        payThroughSudaneseBankBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // set the background of the button as clicked mode
                view.setBackground(ContextCompat.getDrawable(
                        PaymentMethodChooseActivity.this, R.drawable.button_clicked_background));
                // delay the normal background mode
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 100 ms later on a Handler tied to the main thread's looper, where
                        // onClick ran, and puts back the normal background. The next activity is
                        // started straight away, so the pressed look may show only briefly.
                        view.setBackground(ContextCompat.getDrawable(
                                PaymentMethodChooseActivity.this, R.drawable.button_background));
                    }
                }, 100);
                // start the activity
                Intent intent = new Intent(PaymentMethodChooseActivity.this,
                        SudaneseBankAppsPaymentActivity.class);
                // The key keeps the capital P of the incoming key, so the bank payment screen gets
                // the id under the same name this screen read it from.
                intent.putExtra("desiredPbgMobileAccountDatabaseId",
                        desiredpbgMobileAccountDatabaseId);
                intent.putExtra("ownerId", ownerId);
                intent.putExtra("buyerId", buyerId);
                // This activity is not finished, so it stays on the back stack and the choice
                // shows again when the user returns.
                startActivity(intent);
            }
        });

        // pay through paypal button click
        payThroughPaypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // set the background of the button as clicked mode
                view.setBackground(ContextCompat.getDrawable(
                        PaymentMethodChooseActivity.this, R.drawable.button_clicked_background));
                // delay the normal background mode
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackground(ContextCompat.getDrawable(
                                PaymentMethodChooseActivity.this, R.drawable.button_background));
                    }
                }, 100);
                // start the activity
                Intent intent = new Intent(PaymentMethodChooseActivity.this,
                        PaypalPaymentActivity.class);
                // The PayPal option sends the same three extras as the bank option. Renaming a key
                // means changing both listeners and the reads in onCreate.
                intent.putExtra("desiredPbgMobileAccountDatabaseId",
                        desiredpbgMobileAccountDatabaseId);
                intent.putExtra("ownerId", ownerId);
                intent.putExtra("buyerId", buyerId);
                startActivity(intent);
            }
        });
    }
}
