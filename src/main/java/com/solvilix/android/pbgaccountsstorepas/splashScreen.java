/*
 * Runs the launch screen: it starts the intro music, then sends a user who is signed in and has
 * completed registration straight to MainActivity. Anyone else is signed in anonymously if needed
 * and shown four auto-advancing slides with fade-in texts. Slide timers are kept on five handlers,
 * and each page change clears all of them before the new page schedules its own advance. The skip
 * button and onStop also clear them. The last slide hides the pager, shows the logo and opens
 * MainActivity two seconds later.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

public class splashScreen extends AppCompatActivity {

    private Button skipBtn;

    private ImageView pasLogo;

    private ViewPager mSlideViewPager;
    private LinearLayout mDotsLayout;

    private Handler handler1;
    private Handler handler2;
    private Handler handler3;
    private Handler handler4;
    private Handler handler5;

    public MediaPlayer mediaPlayer;

    private TextView welcome;
    private TextView pas;
    private TextView welcomeText;
    private TextView moneyText;
    private TextView lastText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Both flags let the layout draw behind the translucent status and navigation bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        //play the intro music
        mediaPlayer = MediaPlayer.create(this, R.raw.pas_intro_2);
        mediaPlayer.start();
        // Its native resources are freed once the music has played out.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);


        //read whether the side menu drag tutorial has been completed
        SharedPreferences sideMenuDragPrefs = getSharedPreferences("sideMenuPrefs", MODE_PRIVATE);
       // Preferences are read by file and key name, so these strings must match the code that
       // writes them.
       boolean isSideMenuTutorialComplete = sideMenuDragPrefs.getBoolean("isSideMenuDragged", false);


           //check if registration was completed, so the user doesn't need to go through the splashscreen slides again
           SharedPreferences registerCompletePrefs = getSharedPreferences("registerCompletePrefs", MODE_PRIVATE);
           boolean isRegistrationComplete = registerCompletePrefs.getBoolean("isRegistrationSuccessful", false);

           // Both conditions are required. A returning signed-in user whose registration flag was
           // never saved still sees the slides.
           if (FirebaseAuth.getInstance().getCurrentUser() != null && isRegistrationComplete) {
               Intent mainIntent = new Intent(splashScreen.this, MainActivity.class);
               startActivity(mainIntent);
               // finish removes the splash from the back stack, so Back from MainActivity does not
               // return here.
               finish();

           } else {
               //sign in anonymously if there is no signed in user yet
               if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                   // The sign-in runs asynchronously and is not awaited, so the slides start
                   // before it completes.
                   FirebaseAuth.getInstance().signInAnonymously();
               }


               //read whether an old app version was detected
               SharedPreferences appVersionPrefs = getSharedPreferences("appVersionUpdatePrefs", MODE_PRIVATE);
               boolean isOldVersionDetected = appVersionPrefs.getBoolean("isOldVersionDetected", false);


               skipBtn = findViewById(R.id.skipBtn);


               mSlideViewPager = findViewById(R.id.slideViewPager);
               mDotsLayout = findViewById(R.id.indicatorLayout);

               welcome = findViewById(R.id.welcome);
               pas = findViewById(R.id.PAS);
               welcomeText = findViewById(R.id.first_store_txt);
               moneyText = findViewById(R.id.money_txt);
               lastText = findViewById(R.id.buy_account_txt);

               pasLogo = findViewById(R.id.pas_logo_2);

               // These handlers exist only on this branch, which is why onStop checks for null
               // before using them.
               handler1 = new Handler();
               handler2 = new Handler();
               handler3 = new Handler();
               handler4 = new Handler();
               handler5 = new Handler();

               // An animation of 1 ms sets every text to alpha 0 at once, so each later fade to 1
               // starts from fully transparent.
               welcomeText.animate().alpha(0).setDuration(1);
               moneyText.animate().alpha(0).setDuration(1);
               lastText.animate().alpha(0).setDuration(1);

               welcome.animate().alpha(0).setDuration(1);
               pas.animate().alpha(0).setDuration(1);


               //if skip clicked, then remove all left handler's ticks (message queue)
               skipBtn.setOnClickListener(v -> {

                   // Clears pending slide advances so no setCurrentItem or delayed launch fires
                   // after this activity has moved on.
                   handler1.removeCallbacksAndMessages(null);
                   handler2.removeCallbacksAndMessages(null);
                   handler3.removeCallbacksAndMessages(null);
                   handler4.removeCallbacksAndMessages(null);
                   handler5.removeCallbacksAndMessages(null);


                   startActivity(new Intent(splashScreen.this, MainActivity.class));
                   finish();
               });

               ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
               mSlideViewPager.setAdapter(viewPagerAdapter);
               // The page listener is added only further down, so the first page's dots are drawn
               // here.
               setUpIndicator(0);


               //fade in the welcome intro text after a 1s delay
               Handler handler = new Handler();
               // Slide 0 on first show: the title starts fading in at 1 s and is fully opaque at 3
               // s.
               handler.postDelayed(() -> {

                   welcome.setVisibility(View.VISIBLE);
                   pas.setVisibility(View.VISIBLE);

                   welcome.animate().alpha(1).setDuration(2000);
                   pas.animate().alpha(1).setDuration(2000);


                   }, 1000);


               mSlideViewPager.addOnPageChangeListener(viewListener);

                //move to the next slide after 4000ms
               handler1.postDelayed(()-> mSlideViewPager.setCurrentItem(1), 4000);

        }

    }


    public void setUpIndicator(int position){
        // Exactly four dots, the same pages the listener handles, so position must be 0 to 3 or
        // the array index throws.
        TextView[] dots = new TextView[4];
        // The dots are rebuilt on every call, so clearing the layout first keeps the count at
        // four.
        mDotsLayout.removeAllViews();
        for (int i=0; i < dots.length; i++){

            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(ContextCompat.getColor(this ,R.color.colorWhite));

            mDotsLayout.addView(dots[i]);
        }


        //so the color of the selected dot only changes
        dots[position].setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
    }


    //on each selected slide, fade in its text and move on to the next slide after a delay
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            setUpIndicator(position);

            // Every text is reset to invisible and transparent, so returning to a page replays its
            // fade-in.
            welcome.setVisibility(View.INVISIBLE);
            pas.setVisibility(View.INVISIBLE);
            welcomeText.setVisibility(View.INVISIBLE);
            moneyText.setVisibility(View.INVISIBLE);
            lastText.setVisibility(View.INVISIBLE);

            welcomeText.animate().alpha(0).setDuration(1);
            moneyText.animate().alpha(0).setDuration(1);
            lastText.animate().alpha(0).setDuration(1);

            welcome.animate().alpha(0).setDuration(1);
            pas.animate().alpha(0).setDuration(1);


            //first remove all handlers from the previous state for them not to overlap, when  scrolling and going back

                handler1.removeCallbacksAndMessages(null);
                // Example: swiping back from slide 1 to 0 at 6 s cancels slide 1's pending
                // advance, and handler2 then schedules slide 1 again 6 s later, at 12 s.
                handler2.removeCallbacksAndMessages(null);
                handler3.removeCallbacksAndMessages(null);
                handler4.removeCallbacksAndMessages(null);
                handler5.removeCallbacksAndMessages(null);


            if(position == 0){
                welcome.setVisibility(View.VISIBLE);
                pas.setVisibility(View.VISIBLE);

                welcome.animate().alpha(1).setDuration(2000);
                pas.animate().alpha(1).setDuration(2000);

                // Going back to slide 0 waits 6 s, longer than the 4 s used on first start.
                handler2.postDelayed(()-> mSlideViewPager.setCurrentItem(1), 6000);
            }

            if(position == 1){
                welcomeText.setVisibility(View.VISIBLE);
                welcomeText.animate().alpha(1).setDuration(1000);

                handler3.postDelayed(()-> mSlideViewPager.setCurrentItem(2), 5000);
            }
            if(position == 2){
                moneyText.setVisibility(View.VISIBLE);
                moneyText.animate().alpha(1).setDuration(1000);

                handler4.postDelayed(()-> mSlideViewPager.setCurrentItem(3), 5000);
            }
            if(position == 3){
                lastText.setVisibility(View.VISIBLE);
                lastText.animate().alpha(1).setDuration(1000);

                // show the pas logo first, then start the main activity
                handler5.postDelayed(()-> {

                    // Hides the slide UI, skip button included, so the logo is shown on its own
                    // for the final two seconds.
                    lastText.setVisibility(View.INVISIBLE);
                    mSlideViewPager.setVisibility(View.GONE);
                    skipBtn.setVisibility(View.INVISIBLE);
                    mDotsLayout.setVisibility(View.INVISIBLE);

                    pasLogo.setVisibility(View.VISIBLE);

                    //show main activity 2s after the pas logo appears
                    Handler handler5 = new Handler();
                    // This is a new local handler, separate from the field with the same name, so
                    // clearing the five field handlers does not cancel this launch.
                    handler5.postDelayed(() -> {

                        Intent mainIntent = new Intent(splashScreen.this, MainActivity.class);
                        startActivity(mainIntent);

                        //close splashscreen
                        finish();

                    }, 2000);

                },5000);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onStop() {

        //remove message ticks when stopping (handlers only exist if the slides were shown)
        if (handler1 != null) {
                // Checking handler1 is enough because all five handlers are created together.
                handler1.removeCallbacksAndMessages(null);
                handler2.removeCallbacksAndMessages(null);
                handler3.removeCallbacksAndMessages(null);
                handler4.removeCallbacksAndMessages(null);
                handler5.removeCallbacksAndMessages(null);
        }



        super.onStop();
    }
}
