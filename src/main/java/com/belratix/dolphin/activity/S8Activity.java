/*
 * Base activity for the game's screens. It registers each instance in AppBase's activity stack,
 * restores and saves public fields through CallCenter's per-class state map, and starts and stops
 * the shared GL view with the lifecycle. A static flag and start time, shared by every instance,
 * block a new transition for one second after the last one and disable the UI meanwhile; onResume
 * or the game-loop monitor clears the flag. It also fades an info message in and out, timing the
 * fade with the game loop. Subclasses override the no-argument onCreate, refresh, jumpToSection
 * and setUIEnabled hooks.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.AppActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.model.GameContext;

import java.lang.reflect.Field;

public class S8Activity extends AppActivity implements Refreshable {
    /**
     * Ensures popActivity runs once, whichever of finish or onDestroy comes first.
     */
    private boolean activityPushedIntoAppBase;
    /**
     * True when the activity is created fresh rather than rebuilt from saved instance state.
     */
    protected boolean isUserCreation;

    protected String onClosePageName;

    protected TextView infoMessageLabel;
    protected View infoMessageView;

    /**
     * Created once by startUIEnabledMonitoring; the null check keeps repeat calls from adding a
     * second timer.
     */
    private static GameLoopTimerSelector uiEnabledUpdateSelector;
    private static boolean internalActivityTransition;
    private static long internalActivityTransitionStartTime;
    /**
     * Window for the transition guard: a second start 400 ms after the first is dropped, while one
     * at 1200 ms goes ahead.
     */
    private static final long maxInternalActivityTransitionDelayMillisec = 1000;  // 1 second
    
    /**
     * Order matters here. The activity is pushed first, and restoreStates fills public fields
     * before the subclass's onCreate() reads them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Javaのガベージコレクションをトリガー
        System.gc();

        AppBase.instance().pushActivity(this);
        activityPushedIntoAppBase = true;

        isUserCreation = savedInstanceState == null;
        restoreStates();
        onCreate();
    }
    
    protected void onCreate() {}
    
    protected void onStart() {
        super.onStart();
    }
    
    protected void onRestart() {
        super.onStart();
    }
    
    protected void onResume() {
        // Arriving on a screen ends any transition in progress, so the UI is enabled again at once
        // rather than after the one-second timeout.
        super.onResume();
        internalActivityTransition = false;
        setUIEnabled(true);
        CallCenter.getGameActivity().startGlView();
        // The game is told it resumed only after AppBase reports it has loaded.
        if (AppBase.hasLoaded) {
            GameController.instance().gameResumed();
        }
    }
    
    protected void onPause() {
        // Saving here keeps the state map current whenever the activity leaves the foreground.
        saveStates();
        CallCenter.getGameActivity().stopGlView();
        super.onPause();
    }
    
    protected void onStop() {
        super.onStop();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        if (activityPushedIntoAppBase) {
            AppBase.instance().popActivity(this);
            activityPushedIntoAppBase = false;
        }
    }

    /*
        Guards against repeated presses: the new activity is skipped while another
        transition is still in progress, or when it is the same as the current activity.
     */
    public void startActivity(Intent intent, int animationType, int soundId) {
        
        synchronized (getClass()) {
            // A transition older than the window no longer blocks, even if the flag was never
            // cleared.
            if (internalActivityTransition) {
                long deltaTime = System.currentTimeMillis() - internalActivityTransitionStartTime;
                if (deltaTime < maxInternalActivityTransitionDelayMillisec) {
                    return;
                }
            }
            // return if activity is for same activity
            S8Activity currentActivity = AppBase.instance().currentActivity();
            // Expects an explicit intent with a component; a request for the screen already in
            // front is ignored, so repeated taps do not stack copies.
            if (intent.getComponent().getClassName().equals(currentActivity.getClass().getName())) {
                return;
            }
            // The flag, start time and disabled UI are set together; onResume or the monitor timer
            // undoes them.
            internalActivityTransition = true;
            internalActivityTransitionStartTime = System.currentTimeMillis();
            setUIEnabled(false);
        }

        super.startActivity(intent);
        this.overridePendingTransition(animationType, soundId);
        if (soundId != 0) {
            AppBase.instance().playSound(soundId);
        }
    }

    // skip starting a new activity while another transition is in progress.
    public void startActivity(Intent intent) {
        
        synchronized (getClass()) {
            // Uses the same guard as the three-argument form but without the same-screen check.
            if (internalActivityTransition) {
                long deltaTime = System.currentTimeMillis() - internalActivityTransitionStartTime;
                if (deltaTime < maxInternalActivityTransitionDelayMillisec) {
                    return;
                }
            }
            internalActivityTransition = true;
            internalActivityTransitionStartTime = System.currentTimeMillis();
            setUIEnabled(false);
        }
        super.startActivity(intent);
    }

    /**
     * Also releases ImageUtil's cached images and requests garbage collection.
     */
    public void finish() {
        super.finish();
        if (activityPushedIntoAppBase) {
            AppBase.instance().popActivity(this);
            activityPushedIntoAppBase = false;
        }
        // Release cached images now that this activity is done with them.
        ImageUtil.instance().releaseImages();
        // Also a good time to start memory cleanup.
        System.gc();
    }

    /**
     * After finishing, plays only an exit animation, with no enter animation, and plays the sound
     * when it is nonzero.
     */
    public void finish(int animationType, int sound) {
        finish();
        overridePendingTransition(0, animationType);
        if (sound != 0) {
            AppBase.instance().playSound(sound);
        }
    }
    
    /**
     * Starts the new activity and finishes this one, with both animations and an optional sound.
     * When the guard blocks, nothing happens and this activity stays open. The inner startActivity
     * repeats the same check before setting the flag, so a call that passes here is not turned
     * away there.
     */
    public void transitToActivity(Intent newCameFrom, int incomingId, int outgoingId, int soundId) {

        synchronized (getClass()) {
            if (internalActivityTransition) {
                long deltaTime = System.currentTimeMillis() - internalActivityTransitionStartTime;
                if (deltaTime < maxInternalActivityTransitionDelayMillisec) {
                    return;
                }
            }
            startActivity(newCameFrom);
        }

        finish();
        overridePendingTransition(incomingId, outgoingId);
        if (soundId != 0) {
            AppBase.instance().playSound(soundId);
        }
    }
    
    /*
        API 呼び出しのコンテキストとしてクラス名を返す
    */        
    public String apiContext() {
        // For ProfileActivity this yields com.belratix.dolphin.activity.ProfileActivity, the
        // runtime subclass rather than S8Activity.
        return this.getClass().getName();
    }
    
    /*
        保存済みの状態から public フィールドを復元する
    */
    protected void restoreStates() {
        // getFields returns public fields, inherited ones included. Only non-null stored values
        // are assigned; a value the field cannot take is logged and the loop moves on.
        StormHashMap states = CallCenter.getActivityStates(this.getClass());
        if (states != null) {
            Field[] fields = this.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                Object state = states.get(fields[i].getName());
                if (state != null) {
                    try {
                        fields[i].set(this, state);
                    }
                    catch (Exception e) {
                        Log.e("Storm8", "restore activity state error at field:" + fields[i].getName());
                    }
                }
            }
        }
    }
    
    /*
        保存可能な public フィールドの値を状態として保存する
    */
    protected void saveStates() {
        // Writes into the same per-class map that restoreStates reads, keyed by field name. Fields
        // that CallCenter.canFieldBeSaved rejects are skipped, and nothing is saved when no map
        // exists for the class.
        StormHashMap states = CallCenter.getActivityStates(this.getClass());
        if (states != null) {
            Field[] fields = this.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                if (CallCenter.canFieldBeSaved(fields[i])) {
                    try {
                        states.put(fields[i].getName(), fields[i].get(this));
                    }
                    catch (Exception e) {
                        Log.e("Storm8", "save activity state error at field:" + fields[i].getName()
                                            + " in class " + this.getClass().getName(), e);
                    }
                }
            }
        }
    }

    public void refresh() {}
    public void refreshPage() {
        refresh();
    }
    public void jumpToSection(String section) {}

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Center key: the key-up goes to ViewUtil and is consumed, while the key-down and all
        // other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                ViewUtil.handleConfirmPressed();
                handled = true;
            }
        }
        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    public void showInfoMessage(String message, int direction, int delay) {
        // Does nothing on screens that never set both the label and the view.
        if (infoMessageLabel == null || infoMessageView == null) {
            return;
        }

        // Cancels a pending fade from an earlier message so it cannot hide this one early.
        GameController.instance().removeGameLoopTimerSelector("S8Activity.fadeInfoMessage");

        infoMessageLabel.setText(message);

        Animation showInfoMessage = AnimationUtils.loadAnimation(this, R.anim.show_info_message);
        showInfoMessage.setZAdjustment(Animation.ZORDER_TOP);
        showInfoMessage.setAnimationListener(new Animation.AnimationListener () {
            public void onAnimationStart (Animation animation) {
                infoMessageView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat (Animation animation) {
            }
            
            public void onAnimationEnd (Animation animation) {
                // A delay of 0 or less leaves the message shown until hideInfoMessage is called.
                // For players at or below the newbie level the delay is scaled: with a delay of 3
                // and a multiplier of 2000, time is 3 * 2000 / 1000 = 6.
                if (delay > 0) {
                    GameContext context = GameContext.instance();
                    float time = delay;
                    if ( context.userInfo.getLevel() <= context.appConstants.newbieLevel) {
                        time *= context.appConstants.newbieHelpTextDelayMultiplier / 1000f;
                    }
                    GameLoopTimerSelector fadeInfoMessageTimerSelector = GameLoopTimerSelector.timerSelector(
                        "S8Activity.fadeInfoMessage",
                        new Runnable() {
                            public void run() {
                                hideInfoMessage();
                            }
                        },
                        time,
                        0,
                        true
                    );
                    GameController.instance().addGameLoopTimerSelector(fadeInfoMessageTimerSelector);
                }
            }
        });

        infoMessageView.startAnimation(showInfoMessage);
        // Made visible at once as well, rather than waiting for the animation start callback.
        infoMessageView.setVisibility(View.VISIBLE);
    }

    public void showInfoMessage(int messageId, int direction, int delay) {
        showInfoMessage(AppBase.instance().getBaseContext().getResources().getString(messageId), direction, delay);
    }

    public void hideInfoMessage() {
        // Skipped when already hidden, so the hide animation is not replayed.
        if (infoMessageLabel == null || infoMessageView == null || infoMessageView.getVisibility() != View.VISIBLE) {
            return;
        }

        Animation hideInfoMessage = AnimationUtils.loadAnimation(this, R.anim.hide_info_message);
        hideInfoMessage.setZAdjustment(Animation.ZORDER_BOTTOM);
        hideInfoMessage.setAnimationListener(new Animation.AnimationListener ()
        {
            public void onAnimationStart (Animation animation) {
            }

            public void onAnimationRepeat (Animation animation) {
            }
            
            public void onAnimationEnd (Animation animation) {
                infoMessageView.setVisibility(View.GONE);
            }
        });

        infoMessageView.startAnimation(hideInfoMessage);
    }

    public void hideInfoMessageInstantly() {
        if (infoMessageLabel == null || infoMessageView == null) {
            return;
        }
        infoMessageView.setVisibility(View.GONE);
    }
    
    /**
     * Returns the raw flag, which can stay true past the one-second window until onResume or the
     * monitor clears it.
     */
    public static boolean isInternalActivityTransition() {
        return internalActivityTransition;
    }
    
    /**
     * Adds a game-loop timer that checks the guard on each run. Once a second has passed since the
     * transition began, it clears the flag and re-enables the current activity's UI, so a screen
     * that never reaches onResume is not left disabled.
     */
    public static void startUIEnabledMonitoring() {
        if (uiEnabledUpdateSelector == null) {
            uiEnabledUpdateSelector = GameLoopTimerSelector.timerSelector(
                "S8Activity.uiEnabledUpdateSelector",
                new Runnable() {
                    public void run() {
                        if (internalActivityTransition) {
                            long deltaTime = System.currentTimeMillis() - internalActivityTransitionStartTime;
                            if (deltaTime >= maxInternalActivityTransitionDelayMillisec) {
                                internalActivityTransition = false;
                                AppBase.instance().currentActivity().setUIEnabled(true);
                            }
                        }
                    }
                },
                0,
                1,
                true
            );
            GameController.instance().addGameLoopTimerSelector(uiEnabledUpdateSelector);
        }
    }
    /**
     * Hook for subclasses; it is called with false when a transition starts and with true on
     * resume or timeout.
     */
    public void setUIEnabled(boolean enabled) {
        
    }
}
