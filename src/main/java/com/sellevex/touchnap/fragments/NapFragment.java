/*
 * Runs a full-screen nap timer controlled by two fingers held on the screen. When a second finger
 * goes down, a two-second hold countdown starts, fading the background and the rings. When it
 * completes, the nap is armed: the screen dims, the ringer is silenced and Do Not Disturb is set.
 * Lifting a finger afterwards starts a one-second countdown to the alarm, which a returning finger
 * cancels; the optional minimum and maximum time timers gate or force the alarm. The alarm rings
 * with a rising or full volume, a looping ringtone and vibration. Ending it restores the saved
 * volume, ringer mode and interruption filter and returns the elapsed time. The flags ready,
 * readyAlarm, ending, alarmIsPlaying and showEndAlarm are shared by the touch handler, the timers
 * and the options menu.
 */
package com.sellevex.touchnap.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.sellevex.touchnap.R;
import com.sellevex.touchnap.activities.AboutActivity;

public class NapFragment extends Fragment {
   @BindView(R.id.napScreen)
   LinearLayout napRoot;
   @BindView(R.id.napText)
   TextView napText;

   //Preferences
   private Boolean playVibrate, playRingtone;
   /**
    * Zero delay, 500 ms on and 500 ms off; startAlarm repeats it from index 0 until
    * vibrator.cancel() in endAlarm.
    */
   private long[] alarmVibratePattern = new long[]{0, 500, 500};
   /**
    * Played once (repeat -1) when the nap is armed: two 50 ms pulses 100 ms apart.
    */
   private long[] activationVibratePattern = new long[]{0, 50, 100, 50};
   private Boolean enableIncreasedVolume;
   /**
    * Held in milliseconds; the preference stores seconds.
    */
   private int increasedVolumeInterval;
   /**
    * Target music-stream level for the ramp and for setMaxVolume; getCurrentVolume replaces it
    * with the current level when overrideVolume is false.
    */
   private int maxVolume;

   private Boolean overrideVolume;
   private Boolean maxTime, minTime;
   /**
    * Held in milliseconds; the preferences store minutes, so the default of 20 becomes 1,200,000.
    */
   private int maxTimeTime, minTimeTime;
   private Boolean dimScreen = true, firstTime = true;
   private AudioManager audioManager;
   private String ringtone;
   //screen stuff
   private Boolean ready = false, showEndAlarm = true, ending = false, readyAlarm = false;
   //Sound & Vibrator
   private MediaPlayer mediaPlayer;
   private Vibrator vibrator;
   /**
    * timeStart is taken in prepareAlarm and timeFinish when the alarm starts; if the alarm never
    * rang, timeFinish stays 0, and endAlarm treats that as a cancelled nap.
    */
   private long timeStart, timeFinish;
   private CountDownTimer increaseVolumeTimer;
   private CountDownTimer maxTimeTimer, minTimeTimer;
   /**
    * Music volume captured before any change, put back by endAlarm.
    */
   private int currentVolume;
   /**
    * Boxed so that endDND can skip restoring a value that was never captured; the interruption
    * filter is read only on API 23 and up.
    */
   private Integer currentAudioMode, currentInterruptionFilter;
   private TouchView touchView;

   //helpers
   private Boolean activateVibrate = true;
   private Boolean alarmIsPlaying = false;

   //colors && rings
   private int blueColor = 0, lastColor = 0;
   /**
    * Stroke paint for the finger rings; onActivityCreated sets its style, and beforeStart fades
    * its alpha.
    */
   private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   /**
    * Lowered by 5 on each hold tick and allowed to go negative; the paint gets it clamped to 0.
    */
   private int ringAlpha = 255;

   /**
    * A near-minimum window brightness override used while napping.
    */
   private final float SCREEN_DIMMED = 0.01f;
   /**
    * -1 removes the window's brightness override, so the system brightness applies again.
    */
   private final float SCREEN_UNDIMMED = -1f;
   /**
    * Request code matched in onRequestPermissionsResult.
    */
   private final int READ_EXTERNAL_STORAGE = 1000;
   /**
    * Fallback ringtone, used when the configured one cannot be loaded or the storage permission is
    * refused.
    */
   private final String DEFAULTRINGTONE = "content://settings/system/alarm_alert";
   private Uri ringtoneUri;
   private NotificationManager notificationManager;

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.nap_fragment, container, false);
      // The bound views must exist before onActivityCreated and the timers use napRoot and
      // napText.
      ButterKnife.bind(this, view);
      return view;
   }

   /**
    * The order matters here. audioManager must exist before getPreferences, because the maxVolume
    * default reads the stream maximum. The preferences must be loaded before prepareAlarm reads
    * its flags. touchView must exist before any timer callback touches it.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      setHasOptionsMenu(true);
      hideUI();
      // blueColor is kept so that checkPointerUpState can reset the fade colour after an
      // interrupted hold.
      lastColor = blueColor = ContextCompat.getColor(getActivity(), R.color.blue);
      audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
      getPreferences();
      prepareAlarm();
      touchView = new TouchView(getActivity());
      napRoot.addView(touchView);
      napRoot.setKeepScreenOn(true);
      touchView.setKeepScreenOn(true);
      // firstTime is read before getPreferences clears it, so the help dialog appears only on the
      // first launch.
      if (firstTime) showDialog();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(10);
      paint.setColor(Color.WHITE);
   }

   /**
    * Builds the optional time-limit timers and records the start time and ringer mode. It then
    * sets the music volume to 0 or to the maximum through manageVolume, and captures the
    * interruption filter. The ringtone data source is loaded early, so a missing storage
    * permission is requested before the nap begins.
    */
   private void prepareAlarm() {
      if (maxTime) maxTimeTimer = makeMaxTime(maxTimeTime);
      if (minTime) minTimeTimer = makeMinTime(minTimeTime);
      timeStart = SystemClock.uptimeMillis();
      currentAudioMode = audioManager.getRingerMode();
      manageVolume();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
         currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
      }
      if (playRingtone) {
         ringtoneUri = Uri.parse(ringtone);
         setRingtone();
      }
      // The vibrator is fetched only when some vibration is enabled; every later vibrator call is
      // guarded by the same flags.
      if (playVibrate || activateVibrate)
         vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

   }

   /**
    * Resets the shared player and loads ringtoneUri into it. On failure the default URI is stored,
    * so the next call loads that instead. While the alarm is already ringing, it only shows a
    * toast; otherwise it asks for storage permission, first explaining why when the platform says
    * a rationale is due. The permission result calls back into this method.
    */
   private void setRingtone() {
      try {
         if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
         if (ringtoneUri == null) ringtoneUri = Uri.parse(ringtone);
         mediaPlayer.reset();
         mediaPlayer.setDataSource(getActivity(), ringtoneUri);
      } catch (Exception e) {
         ringtoneUri = Uri.parse(DEFAULTRINGTONE);
         if (alarmIsPlaying) {
            Toast.makeText(getActivity(), R.string.ringtoneFailure, Toast.LENGTH_LONG).show();
            return;
         }
         if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                  Manifest.permission.READ_EXTERNAL_STORAGE)) {
               new AlertDialog.Builder(getActivity())
                     .setTitle(R.string.permissionTitle)
                     .setMessage(R.string.permissionText)
                     .setCancelable(false)
                     .setPositiveButton(R.string.permissionButton, (dialog, which) -> {
                        // Requesting through the fragment routes the answer to this fragment's
                        // onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                              READ_EXTERNAL_STORAGE);
                        dialog.dismiss();
                     })
                     .show();
            } else {
               requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                     READ_EXTERNAL_STORAGE);
            }
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      // On a grant it retries the configured ringtone, and otherwise the default one; both paths
      // then reload the player.
      if (requestCode == READ_EXTERNAL_STORAGE) {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ringtoneUri = Uri.parse(ringtone);
         } else {
            ringtoneUri = Uri.parse(DEFAULTRINGTONE);
         }
         setRingtone();
      }
   }

   private void getPreferences() {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      playRingtone = sharedPreferences.getBoolean("playRingtone", true);
      playVibrate = sharedPreferences.getBoolean("playVibrate", true);
      activateVibrate = sharedPreferences.getBoolean("activateVibrate", true);
      enableIncreasedVolume = sharedPreferences.getBoolean("increaseVolume", true);
      // For example, the default of 30 seconds becomes 30000 ms, and the ramp runs for that long.
      increasedVolumeInterval = sharedPreferences.getInt("increaseInterval", 30) * 1000;
      maxTime = sharedPreferences.getBoolean("maxTime", false);
      maxTimeTime = sharedPreferences.getInt("maxTimeSetting2", 20) * 1000 * 60;
      minTime = sharedPreferences.getBoolean("minTime", false);
      minTimeTime = sharedPreferences.getInt("minTimeSetting2", 10) * 1000 * 60;
      // The default is the music stream's maximum, which is why audioManager must already be set.
      maxVolume = sharedPreferences.getInt("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      overrideVolume = sharedPreferences.getBoolean("overrideVolume", true);
      ringtone = sharedPreferences.getString("ringtone2", DEFAULTRINGTONE);
      dimScreen = sharedPreferences.getBoolean("dimScreen", true);
      firstTime = sharedPreferences.getBoolean("firstTime", true);
      // Cleared at once, so only this first run sees firstTime true.
      if (firstTime)
         sharedPreferences.edit().putBoolean("firstTime", false).apply();
   }

   /**
    * Adds hide-navigation, fullscreen and sticky-immersive flags to the decor view's current
    * flags; any exception, such as a detached activity, is ignored.
    */
   private void hideUI() {
      try {
         int newUiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
         newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
         newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
         newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
         getActivity().getWindow().setFlags(
               WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getActivity().getWindow().getDecorView()
               .setSystemUiVisibility(newUiOptions);
      } catch (Exception ignored) {
      }
   }

   /**
    * Overrides the window brightness with SCREEN_DIMMED or SCREEN_UNDIMMED; failures are ignored.
    */
   private void dimScreen(float dimValue) {
      try {
         WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
         lp.screenBrightness = dimValue;
         getActivity().getWindow().setAttributes(lp);
      } catch (Exception ignored) {
      }
   }

   /**
    * The two-second hold that arms the nap, ticking every 25 ms (about 80 ticks). Each tick paints
    * the current colour, darkens it and fades the rings by 5 alpha. After 51 ticks the rings are
    * invisible.
    */
   private CountDownTimer beforeStart = new CountDownTimer(2000, 25) {
      @Override
      public void onTick(long millisUntilFinished) {
         napRoot.setBackgroundColor(lastColor);
         lastColor = darkenColor(lastColor);
         paint.setAlpha(Math.max(ringAlpha, 0));
         ringAlpha -= 5;
         touchView.postInvalidate();
      }

      // Scales the HSV value by 0.97 per call; after 80 ticks the brightness is about 0.97^80 ≈
      // 0.09 of the blue it started from.
      private int darkenColor(int color) {
         float[] hsv = new float[3];
         Color.colorToHSV(color, hsv);
         hsv[2] *= 0.97f; // value component
         return Color.HSVToColor(hsv);
      }

      // Arms the nap. The max and min timers restart here, so they count from arming rather than
      // from prepareAlarm. Without a minimum time, lifting a finger can start the alarm at once.
      @Override
      public void onFinish() {
         if (maxTime) {
            maxTimeTimer.cancel();
            maxTimeTimer.start();
         }
         if (minTime) {
            minTimeTimer.cancel();
            minTimeTimer.start();
         } else {
            readyAlarm = true;
         }
         ready = true;
         // Rebuilds the menu so the help item disappears now that ready is true.
         if (getActivity() != null) getActivity().invalidateOptionsMenu();
         napRoot.setBackgroundColor(Color.BLACK);
         if (activateVibrate) vibrator.vibrate(activationVibratePattern, -1);
         if (dimScreen) dimScreen(SCREEN_DIMMED);
         // Hides the rings and shows the start message while the screen is dark.
         touchView.setVisibility(View.GONE);
         napText.setVisibility(View.VISIBLE);
         startDND();
         // The start message is shown for five seconds, then hidden along with the end-alarm menu
         // item, unless the alarm already rings and shows its own message and item.
         new Handler().postDelayed(() -> {
            if (alarmIsPlaying) return;
            napText.setVisibility(View.INVISIBLE);
            showEndAlarm = false;
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
         }, 5000);
      }
   };

   /**
    * One-second grace period between lifting a finger and the alarm; putting the finger back
    * cancels it.
    */
   private CountDownTimer beforeEnd = new CountDownTimer(1000, 1000) {

      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
         startAlarm();
      }
   };

   /**
    * Before a lift while armed, a second finger restarts the hold from zero. After such a lift, it
    * cancels the pending alarm and hides the end-alarm item again.
    */
   private void checkPointerDownState() {
      if (!ending) {
         beforeStart.cancel();
         beforeStart.start();
      } else {
         beforeEnd.cancel();
         ending = showEndAlarm = false;
         if (getActivity() != null) getActivity().invalidateOptionsMenu();
      }
   }

   /**
    * If the nap is not armed, it abandons the hold and resets the background, ring alpha and fade
    * colour, so the next hold starts fresh. Once armed, it marks the nap as ending and shows the
    * end-alarm item. The alarm countdown starts only if readyAlarm is set, meaning there is no
    * minimum time or it has passed.
    */
   private void checkPointerUpState() {
      if (!ready) {
         beforeStart.cancel();
         napRoot.setBackgroundColor(Color.TRANSPARENT);
         paint.setAlpha(255);
         ringAlpha = 255;
         lastColor = blueColor;
      } else {
         ending = showEndAlarm = true;
         if (getActivity() != null) getActivity().invalidateOptionsMenu();
         if (readyAlarm) {
            beforeEnd.cancel();
            beforeEnd.start();
         }
      }
   }

   /**
    * Draws a ring under each of up to two fingers and pulses their size whenever a finger goes
    * down or up. Pointer-down and pointer-up events drive the fragment's arm and end logic.
    */
   public class TouchView extends View {
      /**
       * Coordinates indexed by pointer id, which setMainPointer keeps to 0 or 1.
       */
      private Float[] x = {0.0f, 0.0f};
      private Float[] y = {0.0f, 0.0f};
      boolean touching = false;
      boolean animation = false;
      private int numberOfPointers;
      private int counter = 0;
      private int mainPointer = -1;
      private int secondPointer = -1;
      boolean increase = false;
      /**
       * Ten frames of 0.1 each move size across its whole range, from 1.0 to 2.0.
       */
      private int limit = 10;
      float size = 2.0f;

      public TouchView(Context context) {
         super(context);
      }

      @Override
      protected void onDraw(Canvas canvas) {
         // size is clamped to [1, 2], and reaching either bound stops the pulse.
         if (size > 2.0f) {
            animation = false;
            size = 2.0f;
         }
         if (size < 1.0f) {
            animation = false;
            size = 1.0f;
         }
         // The main ring has radius size*100, and the other ring gets what is left of 200. With
         // main pointer 0 and size 1.3, the rings are 130 and 70 pixels.
         float multiplier = size * 100;
         if (touching) {
            for (int i = 0; i < Math.min(numberOfPointers, 2); i++) {
               if (i != mainPointer) {
                  multiplier = (200.0f - multiplier);
               }
               canvas.drawCircle(x[i], y[i], multiplier, paint);
            }
         }
         // Steps size by 0.1 each frame and redraws until limit frames have run. The direction
         // flips only when size has reached a bound, so an interrupted pulse keeps its direction.
         if (animation) {
            if (increase) {
               size += 0.1f;
            } else {
               size -= 0.1f;
            }
            counter++;
            if (counter == limit) {
               animation = false;
               if (size <= 1.0f || size >= 2.0f)
                  increase = !increase;
               counter = 0;
            }
            invalidate();
         }
      }

      @Override
      public boolean onTouchEvent(MotionEvent event) {
         numberOfPointers = event.getPointerCount();
         // A third finger is swallowed: the event is consumed and the rings are only redrawn.
         if (numberOfPointers > 2) {
            invalidate();
            return true;
         }
         // Extracts the index of the pointer that changed, which ACTION_POINTER_DOWN and
         // ACTION_POINTER_UP need.
         int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
         int pointerId = event.getPointerId(pointerIndex);
         switch (MotionEventCompat.getActionMasked(event)) {
            // The first finger becomes the main pointer; if getX rejects the pointer, no rings are
            // drawn.
            case MotionEvent.ACTION_DOWN: {
               setMainPointer(event.getPointerId(0));
               try {
                  x[mainPointer] = event.getX(mainPointer);
                  y[mainPointer] = event.getY(mainPointer);
                  if (numberOfPointers == 2) {
                     x[secondPointer] = event.getX(secondPointer);
                     y[secondPointer] = event.getY(secondPointer);
                  }
                  touching = true;
               } catch (IllegalArgumentException e) {
                  touching = false;
               }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
               // If finger 0 lifted earlier and comes back, it becomes the main pointer again.
               if (pointerId == 0) {
                  setMainPointer(0);
               } else {
                  try {
                     x[mainPointer] = event.getX(mainPointer);
                     y[mainPointer] = event.getY(mainPointer);
                     if (numberOfPointers == 2) {
                        x[secondPointer] = event.getX(secondPointer);
                        y[secondPointer] = event.getY(secondPointer);
                     }
                  } catch (IllegalArgumentException e) {
                     touching = false;
                  }
               }
               animation = true;
               // A non-zero counter means the grow or shrink animation was interrupted; it turns
               // back, counting the frames not yet run as done, so the ring returns to where it
               // started. With counter 4 the counter becomes 6 and four frames remain.
               if (counter > 0) {
                  counter = limit - counter;
                  increase = !increase;
               }
               // Starts the two-second hold, or cancels the pending alarm if the nap is already
               // ending.
               checkPointerDownState();
               break;
            case MotionEvent.ACTION_MOVE:
               try {
                  x[mainPointer] = event.getX(mainPointer);
                  y[mainPointer] = event.getY(mainPointer);
                  if (numberOfPointers == 2) {
                     x[secondPointer] = event.getX(secondPointer);
                     y[secondPointer] = event.getY(secondPointer);
                  }
                  touching = true;
               } catch (IllegalArgumentException e) {
                  touching = false;
               }
               break;
            // The last finger lifting only stops drawing; the state change already happened on the
            // ACTION_POINTER_UP that left one finger.
            case MotionEvent.ACTION_UP:
               touching = false;
               break;
            case MotionEvent.ACTION_POINTER_UP:
               try {
                  // When the main finger lifts, its last position moves to the second slot and the
                  // remaining finger's position fills the main slot, so the main ring follows the
                  // finger still down.
                  if (pointerId == mainPointer) {
                     x[secondPointer] = x[mainPointer];
                     y[secondPointer] = y[mainPointer];
                     x[mainPointer] = event.getX(secondPointer);
                     y[mainPointer] = event.getY(secondPointer);
                  }
               } catch (Exception e) {
                  touching = false;
               }
               animation = true;
               if (counter > 0) {
                  counter = limit - counter;
                  increase = !increase;
               }
               // Abandons the hold, or starts the ending countdown if the nap is armed.
               checkPointerUpState();
               break;
            case MotionEvent.ACTION_CANCEL:
               touching = false;
               animation = false;
               // On a cancelled gesture without two fingers down, the nap is marked ready, so
               // checkPointerUpState takes its ending path.
               if (numberOfPointers != 2) {
                  ready = true;
                  if (getActivity() != null) getActivity().invalidateOptionsMenu();
               }
               checkPointerUpState();
               break;
            // Any other action is left unconsumed; it stops the rings and is handled as a lift.
            default:
               touching = false;
               animation = false;
               checkPointerUpState();
               invalidate();
               return false;
         }
         invalidate();
         return true;
      }

      /**
       * Ids are limited to 0 and 1, so the second pointer is the other one.
       */
      private void setMainPointer(int i) {
         mainPointer = i;
         setSecondaryPointer((i == 0) ? 1 : 0);
      }

      private void setSecondaryPointer(int i) {
         secondPointer = i;
      }

   }

   private void startAlarm() {
      // The guard stops a second start when beforeEnd, the max timer and the min timer all fire.
      if (ready && readyAlarm && !alarmIsPlaying) {
         alarmIsPlaying = true;
         // The ringer and Do Not Disturb are turned back on before the sound starts.
         disableDND();
         if (maxTime) maxTimeTimer.cancel();
         if (minTime) minTimeTimer.cancel();
         if (enableIncreasedVolume) {
            increaseVolumeTimer.cancel();
            increaseVolumeTimer.start();
            // With the ramp, the volume starts at 0 and increaseVolumeTimer raises it each second.
            setVolume(0);
         } else {
            setMaxVolume();
         }
         if (playRingtone) {
            try {
               // The player is reloaded through setRingtone, then prepared asynchronously and
               // started from the prepared callback, looping until endAlarm.
               setRingtone();
               mediaPlayer.setLooping(true);
               mediaPlayer.setOnPreparedListener(mp -> mp.start());
               mediaPlayer.prepareAsync();
            } catch (Exception ignored) {
            }
         }
         if (playVibrate)
            vibrator.vibrate(alarmVibratePattern, 0);
         napRoot.setBackgroundColor(Color.TRANSPARENT);
         if (dimScreen) dimScreen(SCREEN_UNDIMMED);
         napText.setVisibility(View.VISIBLE);
         napText.setText(R.string.wakeup);
         showEndAlarm = true;
         if (getActivity() != null) getActivity().invalidateOptionsMenu();
         timeFinish = SystemClock.uptimeMillis();
      }
   }

   private void endAlarm() {
      // Clears the state flags first, then releases the player and cancels vibration and the
      // timers. It restores the saved volume and ringer state before finishing the activity.
      readyAlarm = ready = ending = false;
      if (playRingtone) {
         try {
            if (mediaPlayer != null) {
               if (mediaPlayer.isPlaying()) mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
            }
         } catch (Exception e) {
         }
      }
      if (playVibrate) vibrator.cancel();
      if (maxTime) maxTimeTimer.cancel();
      if (minTime) minTimeTimer.cancel();
      alarmIsPlaying = false;
      if (enableIncreasedVolume) increaseVolumeTimer.cancel();
      setVolume(currentVolume);
      endDND();
      // If the alarm never rang, timeFinish is still 0, which is less than timeStart, so the nap
      // is reported as cancelled.
      if (timeFinish < timeStart) {
         getActivity().setResult(Activity.RESULT_CANCELED);
         getActivity().finish();
      } else {
         Intent intent = getActivity().getIntent();
         // Returns the nap length in milliseconds on the activity's own intent.
         intent.putExtra("timeSpent", timeFinish - timeStart);
         getActivity().setResult(Activity.RESULT_OK, intent);
         getActivity().finish();
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.alarm_menu, menu);
      // Help shows only before the nap is armed; invalidateOptionsMenu reruns this method whenever
      // ready or showEndAlarm change.
      menu.findItem(R.id.help).setVisible(!ready);
      menu.findItem(R.id.endAlarm).setVisible(showEndAlarm);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.endAlarm:
            endAlarm();
            return true;
         case R.id.help:
            showDialog();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Shows the help text. Close reapplies the immersive flags, and Read more opens AboutActivity
    * with CLEAR_TOP.
    */
   private void showDialog() {
      new AlertDialog.Builder(getActivity())
            .setTitle(R.string.helpTitle)
            .setMessage(R.string.helpText)
            .setPositiveButton(R.string.close, (dialog, whichButton) -> {
               hideUI();
               dialog.dismiss();
            })
            .setNegativeButton(R.string.readmore, (dialog, whichButton) -> {
               Intent i = new Intent(getActivity(), AboutActivity.class);
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               ContextCompat.startActivity(getActivity(), i, new Bundle());
               dialog.dismiss();
            })
            .show();
   }

   /**
    * Saves the current volume first, so endAlarm can restore it. With the ramp, the stream stays
    * at 0 during the nap, and the timer is only built here; startAlarm starts it.
    */
   private void manageVolume() {
      getCurrentVolume();
      if (enableIncreasedVolume) {
         increaseVolumeTimer = getIncreaseVolume();
         increaseVolumeTimer.cancel();
         setVolume(0);
      } else {
         setMaxVolume();
      }
   }

   /**
    * Silences the ringer. Total interruption filtering is applied only when notification-policy
    * access has been granted; failures are ignored.
    */
   private void startDND() {
      try {
         audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
               notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            }
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Opens the ringer and the interruption filter fully for the alarm, under the same access
    * check.
    */
   private void disableDND() {
      try {
         audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
               notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            }
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Restores the captured ringer mode and filter, skipping any value that was never captured.
    */
   private void endDND() {
      try {
         if (currentAudioMode != null)
            audioManager.setRingerMode(currentAudioMode);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
               if (currentInterruptionFilter != null)
                  notificationManager.setInterruptionFilter(currentInterruptionFilter);
            }
         }
      } catch (Exception ignored) {
      }
   }

   private void setMaxVolume() {
      try {
         // A SecurityException is ignored and leaves the volume unchanged.
         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
      } catch (SecurityException e) {
      }
   }

   private void setVolume(int volume) {
      try {
         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
      } catch (SecurityException e) {
      }
   }

   /**
    * Raises the volume once a second over increasedVolumeInterval. The step is maxVolume divided
    * by the interval in seconds: with maxVolume 15 and 30 s it is 0.5. The counter goes 1.5, 2.0,
    * 2.5 and so on, truncated to ints, and onFinish jumps to the maximum.
    */
   private CountDownTimer getIncreaseVolume() {
      float startVolume = 1;
      float volumeIncrement = (maxVolume / ((float) increasedVolumeInterval / 1000));
      return new CountDownTimer(increasedVolumeInterval, 1000) {
         float counter = startVolume;

         @Override
         public void onTick(long millisUntilFinished) {
            counter += volumeIncrement;
            // The level is never set past maxVolume; onFinish sets the maximum exactly.
            if (counter <= maxVolume) setVolume((int) counter);
         }

         @Override
         public void onFinish() {
            setMaxVolume();
            // The counter is reset so that a restarted timer begins from the low volume again.
            counter = startVolume;
            this.cancel();
         }
      };
   }

   private void getCurrentVolume() {
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // Without override, the ramp target is the volume the user already had.
      if (!overrideVolume) maxVolume = currentVolume;
   }

   /**
    * Forces the alarm when the maximum nap time runs out, whatever the fingers are doing; setting
    * ready and readyAlarm first lets startAlarm's guard pass.
    */
   private CountDownTimer makeMaxTime(int time) {
      return new CountDownTimer(time, 1000) {
         @Override
         public void onFinish() {
            ready = true;
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
            readyAlarm = true;
            startAlarm();

         }

         @Override
         public void onTick(long millisUntilFinished) {
         }
      };
   }

   /**
    * Allows the alarm once the minimum time passes. If a finger is already lifted, the alarm
    * starts now; otherwise the next lift starts beforeEnd.
    */
   private CountDownTimer makeMinTime(int time) {
      return new CountDownTimer(time, 1000) {
         @Override
         public void onFinish() {
            readyAlarm = true;
            if (ending) {
               ready = true;
               if (getActivity() != null) getActivity().invalidateOptionsMenu();
               startAlarm();
            }

         }

         @Override
         public void onTick(long millisUntilFinished) {
         }
      };
   }


   @Override
   public void onResume() {
      super.onResume();
      // Reapplies the immersive flags when returning to the screen.
      hideUI();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Ends the alarm here, so volume, ringer and Do Not Disturb are restored when the fragment
      // leaves its activity.
      endAlarm();
   }

}
