package com.sellevex.touchnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevex.touchnap.activities.AboutActivity;
import com.sellevex.touchnap.activities.NapActivity;
import com.sellevex.touchnap.fragments.NapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start and the help dialog, through NapActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class NapActivityTest {

   @Test
   public void launchShowsNapScreenAndHelpOnFirstLaunchOnly() {
      NapActivity activity = Robolectric.buildActivity(NapActivity.class).setup().get();
      LinearLayout napScreen = activity.findViewById(R.id.napScreen);
      assertTrue(napScreen.getChildAt(napScreen.getChildCount() - 1) instanceof NapFragment.TouchView);
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firstTime", true));

      Robolectric.buildActivity(NapActivity.class).setup();
      assertEquals(1, ShadowDialog.getShownDialogs().size());
   }
}
