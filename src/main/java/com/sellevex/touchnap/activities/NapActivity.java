package com.sellevex.touchnap.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sellevex.touchnap.fragments.NapFragment;

/**
 * The launcher screen: it shows the NapFragment, which ends it with a result (extra "timeSpent")
 * for whoever started it.
 */
public class NapActivity extends FragmentActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // After recreation the fragment manager restores the NapFragment itself, and adding one here
      // would stack a second.
      if (savedInstanceState == null) {
         getSupportFragmentManager().beginTransaction()
               .add(android.R.id.content, new NapFragment())
               .commit();
      }
   }
}
