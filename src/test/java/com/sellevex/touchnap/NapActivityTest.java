/*
 * Checks the launcher screen and its help dialog under Robolectric. The first launch shows the
 * dialog once and records that it was shown. The dialog closes, can be reopened from the menu, and
 * its negative button opens AboutActivity with its text.
 */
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
import android.view.ViewGroup;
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
      // The touch-handling view must be the last child of napScreen, which puts it above the other
      // children.
      assertTrue(napScreen.getChildAt(napScreen.getChildCount() - 1) instanceof NapFragment.TouchView);
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      // The first launch must write firstTime as false. A later launch reads that value and skips
      // the dialog.
      assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firstTime", true));

      // A second activity in the same test sees firstTime false. The count of shown dialogs
      // therefore stays at the one from the first launch.
      Robolectric.buildActivity(NapActivity.class).setup();
      assertEquals(1, ShadowDialog.getShownDialogs().size());
   }

   @Test
   public void helpDialogClosesReopensFromMenuAndReadsMore() {
      NapActivity activity = Robolectric.buildActivity(NapActivity.class).setup().get();
      AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
      first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The dismissal is posted to the main looper, so the looper is idled before checking
      // isShowing.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(first.isShowing());

      shadowOf(activity).clickMenuItem(R.id.help);
      AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
      // The menu item builds a new dialog rather than showing the first one again.
      assertNotSame(first, again);
      assertTrue(again.isShowing());
      // The negative button is the "Read more" button named in AboutActivity's comment.
      again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();

      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
      AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
      // setContentView places the TextView as the only child of android.R.id.content.
      TextView aboutText = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
      assertEquals(about.getString(R.string.about), aboutText.getText().toString());
   }
}
