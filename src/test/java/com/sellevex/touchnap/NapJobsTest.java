/*
 * Drives each nap job through a real NapActivity under Robolectric. It sends multi-finger touch
 * events, advances the main looper's clock with idle, then reads background colour, text, menu
 * items, audio, notification and vibrator state. It also reads the fragment's private MediaPlayer.
 * Every test calls launch first, and a test may launch again, which replaces controller and
 * activity. Timings are cumulative idles from the first touch, and the helpers chain:
 * holdTwoFingers, startNap, startNapAndLiftAFinger, then ring.
 */
package com.sellevex.touchnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sellevex.touchnap.activities.NapActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The nap jobs, each through NapActivity and its NapFragment, grouped by job. */
@RunWith(RobolectricTestRunner.class)
public class NapJobsTest {
   /**
    * Registered as playable media in setUp, so the fallback sound can play unless a test clears
    * the registry.
    */
   private static final Uri DEFAULT_RINGTONE = Uri.parse("content://settings/system/alarm_alert");
   /**
    * Never registered unless a test adds it. Until then the player cannot use it, which is how the
    * unplayable-ringtone tests arise.
    */
   private static final Uri OWN_RINGTONE = Uri.parse("content://media/external/audio/media/7");

   private final Application app = RuntimeEnvironment.getApplication();
   private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
   private final AudioManager audio = app.getSystemService(AudioManager.class);
   private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
   private ActivityController<NapActivity> controller;
   private NapActivity activity;

   @Before
   public void setUp() {
      // firstTime false keeps the help dialog from opening on launch. increaseInterval 10 is the
      // setting under which the rising-volume test sees the volume reach 15 after about 10 s of
      // ringing.
      prefs.edit().putBoolean("firstTime", false).putInt("increaseInterval", 10).apply();
      addMediaInfo(DEFAULT_RINGTONE);
      // Policy access lets the code under test change the interruption filter, which Android
      // otherwise refuses.
      shadowOf(notifications).setNotificationPolicyAccessGranted(true);
   }

   // Start a nap

   @Test
   public void holdingTwoFingersTwoSecondsStartsTheNap() {
      launch();
      holdTwoFingers();
      idle(1000);
      // At 1000 ms the background is partway between its colours, neither blue nor opaque black.
      assertNotEquals(app.getColor(R.color.blue), background());
      assertNotEquals(0xff000000, background());
      // The total reaches 2100 ms, past the two seconds the hold needs.
      idle(1100);
      assertEquals(0xff000000, background());
      assertEquals(View.VISIBLE, napText().getVisibility());
      assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
      assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
      // A repeat of -1 means the four-entry start pattern plays once without looping.
      assertEquals(-1, vibrator().getRepeat());
      assertEquals(4, vibrator().getPattern().length);
      assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
      assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.help).isVisible());
      idle(5000);
      assertEquals(View.INVISIBLE, napText().getVisibility());
      assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.endAlarm).isVisible());
   }

   /**
    * Lifting at 1000 ms must reset the screen and restore the ringer. The later two-finger hold
    * still starts a nap at 2100 ms even though a third finger touched and lifted in between.
    */
   @Test
   public void liftingEarlyResetsAndAThirdFingerChangesNothing() {
      launch();
      holdTwoFingers();
      idle(1000);
      touch(MotionEvent.ACTION_POINTER_UP, 1, 2);
      idle(2000);
      assertEquals(0, background());
      assertEquals(View.INVISIBLE, napText().getVisibility());
      assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

      // Pointer 0 is still down from holdTwoFingers, so only the second finger is put back here.
      touch(MotionEvent.ACTION_POINTER_DOWN, 1, 2);
      idle(1000);
      touch(MotionEvent.ACTION_POINTER_DOWN, 2, 3);
      touch(MotionEvent.ACTION_POINTER_UP, 2, 3);
      idle(1100);
      assertEquals(0xff000000, background());
   }

   // Wake

   @Test
   public void liftingOneFingerRingsASecondLaterWithRisingVolume() {
      launch();
      // The lift comes 7100 ms after the first touch, five seconds into the nap.
      startNapAndLiftAFinger();
      // 500 ms after the lift is too early for the ring, which the next check finds at 1100 ms.
      idle(500);
      assertEquals(View.INVISIBLE, napText().getVisibility());
      idle(600);
      assertEquals(app.getString(R.string.wakeup), napText().getText().toString());
      assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
      assertTrue(player().isPlaying());
      assertTrue(player().isLooping());
      // A repeat of 0 loops the vibration pattern from its start, unlike the single play at nap
      // start.
      assertEquals(0, vibrator().getRepeat());
      // -1 is the window value for no brightness override, handing brightness back to the system.
      assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
      // The volume starts low, rises at 5 s, and is at 15, the maximum asserted elsewhere, by 10
      // s.
      assertTrue(musicVolume() <= 2);
      idle(5000);
      assertTrue(musicVolume() > 2 && musicVolume() < 15);
      idle(5000);
      assertEquals(15, musicVolume());
   }

   @Test
   public void liftingSoonAfterTheStartKeepsTheWakeTextAndEndItemWhileRinging() {
      launch();
      startNap();
      // The lift comes right at the start, while the start text is still visible.
      touch(MotionEvent.ACTION_POINTER_UP, 1, 2);
      // After 5 s, past when the start text would hide, the ring is playing and the text and end
      // item remain visible.
      idle(5000);
      assertTrue(player().isPlaying());
      assertEquals(View.VISIBLE, napText().getVisibility());
      assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.endAlarm).isVisible());
   }

   @Test
   public void aFingerBackWithinTheSecondCancelsTheRing() {
      launch();
      startNapAndLiftAFinger();
      idle(500);
      // Putting the finger back 500 ms after the lift must stop the ring that would come at 1000
      // ms. The ringer stays silent through the next 2 s.
      touch(MotionEvent.ACTION_POINTER_DOWN, 1, 2);
      idle(2000);
      assertEquals(View.INVISIBLE, napText().getVisibility());
      assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
   }

   @Test
   public void volumeJumpsToMaximumOrStopsAtTheUsersVolume() {
      prefs.edit().putBoolean("increaseVolume", false).apply();
      launch();
      ring();
      assertEquals(15, musicVolume());
      // Ending this first alarm finishes the activity before the second launch.
      shadowOf(activity).clickMenuItem(R.id.endAlarm);

      prefs.edit().putBoolean("increaseVolume", true).putBoolean("overrideVolume", false).apply();
      // With overrideVolume false, the user's volume of 5 caps the rise. After 11 s of ringing it
      // is still 5.
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
      launch();
      ring();
      idle(11000);
      assertEquals(5, musicVolume());
   }

   // Longest and shortest nap

   @Test
   public void longestNapRingsWithoutALift() {
      prefs.edit().putBoolean("maxTime", true).putInt("maxTimeSetting2", 1).apply();
      launch();
      holdTwoFingers();
      // 61100 ms from the first touch is too early. The wake text appears by 63100 ms when the
      // longest nap is set to 1.
      idle(2100 + 59000);
      assertNotEquals(app.getString(R.string.wakeup), napText().getText().toString());
      idle(2000);
      assertEquals(app.getString(R.string.wakeup), napText().getText().toString());
   }

   @Test
   public void shortestNapHoldsAnEarlyLiftUntilItsEnd() {
      prefs.edit().putBoolean("minTime", true).putInt("minTimeSetting2", 1).apply();
      launch();
      startNapAndLiftAFinger();
      // The lift came at 7100 ms, so nothing rings by 57100 ms. The ring comes by 62100 ms, when
      // the shortest nap is set to 1.
      idle(50000);
      assertNotEquals(app.getString(R.string.wakeup), napText().getText().toString());
      idle(5000);
      assertEquals(app.getString(R.string.wakeup), napText().getText().toString());
   }

   // End the alarm

   @Test
   public void endingTheAlarmStopsItRestoresAndReturnsTheNapLength() {
      // These three values are set before launch so the test can check that ending the alarm
      // restores each one.
      audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
      notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
      launch();
      ring();
      MediaPlayer player = player();
      shadowOf(activity).clickMenuItem(R.id.endAlarm);
      // END is the shadow state after the player is released.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      assertFalse(vibrator().isVibrating());
      assertEquals(9, musicVolume());
      assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
      assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
      assertTrue(activity.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
      long timeSpent = shadowOf(activity).getResultIntent().getLongExtra("timeSpent", 0);
      // The idles from the first touch add to 2100 + 5000 + 1100 = 8200 ms, inside the asserted
      // 8000 to 8300.
      assertTrue(timeSpent >= 8000 && timeSpent <= 8300);
   }

   @Test
   public void endingBeforeAnAlarmCancelsAndLeavingTheScreenEndsToo() {
      launch();
      startNap();
      // Ending before any ring returns RESULT_CANCELED, while ending after a ring returns
      // RESULT_OK.
      shadowOf(activity).clickMenuItem(R.id.endAlarm);
      assertTrue(activity.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

      launch();
      ring();
      MediaPlayer player = player();
      // Leaving the screen, with no menu click, must still release the player and restore the
      // ringer.
      controller.pause().stop().destroy();
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
      assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
   }

   // Ringtone that cannot be played

   @Test
   public void unplayableRingtoneAsksPermissionThroughTheRationaleAndIsUsedWhenGranted() {
      prefs.edit().putString("ringtone2", OWN_RINGTONE.toString()).apply();
      // Makes the fragment show a rationale dialog before requesting the permission. Its positive
      // button leads to the request answered below.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
      launch();
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // idle(0) runs work the button click posted, without moving the clock.
      idle(0);
      // The ringtone is made playable before the grant is answered, so the player can take it as
      // its data source.
      addMediaInfo(OWN_RINGTONE);
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
      answerPermission(PackageManager.PERMISSION_GRANTED);
      assertEquals(DataSource.toDataSource(app, OWN_RINGTONE), shadowOf(player()).getDataSource());
   }

   @Test
   public void deniedOrCancelledPermissionFallsBackToTheDefaultSound() {
      prefs.edit().putString("ringtone2", OWN_RINGTONE.toString()).apply();
      launch();
      answerPermission(PackageManager.PERMISSION_DENIED);
      assertEquals(DataSource.toDataSource(app, DEFAULT_RINGTONE), shadowOf(player()).getDataSource());

      launch();
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      // Empty arrays stand for a cancelled permission request, which must still fall back to the
      // default ringtone.
      activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
      assertEquals(DataSource.toDataSource(app, DEFAULT_RINGTONE), shadowOf(player()).getDataSource());
   }

   @Test
   public void ringtoneFailingWhileRingingShowsAToast() {
      // Clears every registered media info, including DEFAULT_RINGTONE from setUp. No sound can
      // play, and the failure toast appears.
      ShadowMediaPlayer.resetStaticState();
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
      launch();
      // With the permission already granted, no request is made.
      assertEquals(null, shadowOf(activity).getLastRequestedPermission());
      ring();
      assertEquals(app.getString(R.string.ringtoneFailure), ShadowToast.getTextOfLatestToast());
   }

   private void launch() {
      controller = Robolectric.buildActivity(NapActivity.class).setup();
      activity = controller.get();
   }

   private void answerPermission(int grantResult) {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
   }

   private void addMediaInfo(Uri uri) {
      // A one-hour duration (3_600_000 ms) with no preparation delay lets the shadow player accept
      // the source and keep playing through any test.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
   }

   private void idle(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   /** Sends a touch event with pointers 0 to count - 1, the action acting on the given pointer. */
   private void touch(int action, int pointer, int count) {
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int i = 0; i < count; i++) {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
         coords[i] = new MotionEvent.PointerCoords();
         // Pointers sit 50 px apart on one row. The pointer index here equals the pointer id.
         coords[i].x = 100 + 50 * i;
         coords[i].y = 300;
      }
      // The pointer index is shifted into the action bits, so POINTER_UP or POINTER_DOWN acts on
      // that pointer.
      activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
            action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
            0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
   }

   private void holdTwoFingers() {
      touch(MotionEvent.ACTION_DOWN, 0, 1);
      touch(MotionEvent.ACTION_POINTER_DOWN, 1, 2);
   }

   private void startNap() {
      holdTwoFingers();
      // 2100 ms gives the two-second hold a 100 ms margin.
      idle(2100);
   }

   private void startNapAndLiftAFinger() {
      startNap();
      idle(5000);
      // Lifts pointer 1 while pointer 0 stays down.
      touch(MotionEvent.ACTION_POINTER_UP, 1, 2);
   }

   private void ring() {
      startNapAndLiftAFinger();
      // 1100 ms after the lift is past the one-second delay before ringing.
      idle(1100);
   }

   private TextView napText() {
      return activity.findViewById(R.id.napText);
   }

   private int background() {
      return ((ColorDrawable) activity.findViewById(R.id.napScreen).getBackground()).getColor();
   }

   private MediaPlayer player() {
      // Reads the fragment's private mediaPlayer field by reflection. This relies on NapFragment
      // being the first fragment in the manager.
      return ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().get(0), "mediaPlayer");
   }

   private int musicVolume() {
      return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
   }

   private ShadowVibrator vibrator() {
      return shadowOf(app.getSystemService(Vibrator.class));
   }
}
