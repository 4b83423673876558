package com.sellevex.touchnap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sellevex.touchnap.R;

/**
 * Opened from the help dialog's "Read more" button; shows the app's about text.
 */
public class AboutActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The about text is the whole content view, so it is the only child of android.R.id.content.
      TextView aboutText = new TextView(this);
      aboutText.setPadding(32, 32, 32, 32);
      aboutText.setText(R.string.about);
      setContentView(aboutText);
   }
}
