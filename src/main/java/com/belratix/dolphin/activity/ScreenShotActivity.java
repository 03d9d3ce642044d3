/*
 * Camera mode shown over the game's GL view that captures a frame, flashes the screen and offers
 * the image in a save dialog. A camera tap disables the button and schedules a game-loop timer
 * that reads a frame on the GL thread. The bitmap is passed back to the UI thread, a white
 * full-screen flash fades out, and when the fade ends a dialog shows the image with this activity
 * as its delegate. screenShotImage and screenShotDialogView are shared across these steps and
 * released by discard, onPause or exitCameraMode. Touches that reach the activity are forwarded to
 * the game activity's GL view, so the board stays interactive.
 */
package com.belratix.dolphin.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.view.SaveScreenShotDialogView;

import java.util.Date;

public class ScreenShotActivity extends S8Activity implements Refreshable, SaveScreenShotDialogView.Delegate {
    private ImageButton cameraButton;
    private ImageButton closeButton;
    private ImageView flashView;
    private DialogView screenShotDialogView;
    /**
     * Latest captured frame, set on the UI thread after a capture succeeds; null until then and
     * again after discard or onPause recycle it.
     */
    private Bitmap screenShotImage;

    public int getLayout() {
        return R.layout.screen_shot_activity;
    }

    @Override
    public void refresh() {
        // Clears the selected cell, the confirm suggestion and the cursor's attached cell so the
        // board is captured without them, then re-enables the camera button at full opacity (255
        // of 255).
        GameController.instance().setSelectedCell(null);
        ConfirmModel.instance().removeSuggestion();
        Cursor.instance().setAttachedCell(null);
        cameraButton.setEnabled(true);
        cameraButton.setAlpha(255);
        OnBoardExpansion.instance().refreshView();
    }

    public void closeButtonTapped(View sender) {
        exitCameraMode();
    }

    public void cameraButtonTapped(View sender) {
        DriveEngine.currentScene.dirtyScene();
        // The button stays disabled at half opacity (127) until cameraFlashDidStop, exitCameraMode
        // or refresh re-enables it, so a second tap cannot start another capture while one is
        // pending.
        cameraButton.setEnabled(false);
        cameraButton.setAlpha(127);
        // The capture does not run directly from the click; it goes through a named game-loop
        // timer whose runnable only calls takeScreenShotInGLThread.
        GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("ScreenShotActivity.takeScreenShotInGLThread", new Runnable() {
            @Override
            public void run() {
                ScreenShotActivity.this.takeScreenShotInGLThread();
            }
        }, 0.2d, 0.0d, false));
    }

    private void takeScreenShotInGLThread() {
        AppBase.runOnGLThread(new Runnable() {
            public void run() {
                // The frame is read on the GL thread using the raw input handler's current
                // orientation. A null image ends the chain here: no flash, no dialog, and the
                // button stays disabled.
                final Bitmap image = DriveEngine.takeScreenShotGivenOrientation(RawInputHandler.instance().orientation);
                if (image != null) {
                    AppBase.runOnUiThread(new Runnable() {
                        public void run() {
                            ScreenShotActivity.this.screenShotImage = image;
                            // 160 is Android's baseline (mdpi) density, so the bitmap's pixels are
                            // treated as unscaled dp when drawn.
                            ScreenShotActivity.this.screenShotImage.setDensity(160);
                            ScreenShotActivity.this.startFlashAnimation();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the white overlay and fades it from opaque to transparent over 750 ms; fillAfter keeps
     * it at the transparent end state, and the camera sound plays as the fade starts.
     */
    private void startFlashAnimation() {
        this.flashView.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(750);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                ScreenShotActivity.this.cameraFlashDidStop(animation);
            }
        });
        this.flashView.startAnimation(anim);
        AppBase.instance().playSound("camera_snap");
    }

    /**
     * Runs when the fade ends: hides the overlay, builds the save dialog around screenShotImage
     * with this activity as delegate, and shows it as an overlay.
     */
    private void cameraFlashDidStop(Animation animation) {
        this.flashView.setVisibility(View.GONE);
        this.screenShotDialogView = SaveScreenShotDialogView.dialogWithImage(this, this.screenShotImage, this);
        ViewUtil.showOverlay(this.screenShotDialogView);
        this.cameraButton.setEnabled(true);
        this.cameraButton.setAlpha(255);
    }

    /**
     * A recycled bitmap can no longer be drawn, so the field is nulled right after recycle to stop
     * later code from reusing it.
     */
    public void discard() {
        if (this.screenShotDialogView != null) {
            this.screenShotDialogView.dismiss();
            this.screenShotDialogView = null;
        }
        if (this.screenShotImage != null) {
            this.screenShotImage.recycle();
            this.screenShotImage = null;
        }
        System.gc();
    }

    public void saveToPhotos() {
        // "captured" is used only when the app name string is null.
        String imageName = "captured";
        String appName = getResources().getString(R.string.app_name);
        if (appName != null) {
            // Lowercases the app name and turns each run of whitespace into one underscore, so "My
            // Farm" becomes "my_farm"; a "-" and the timestamp in the given format are then
            // appended.
            imageName = appName.toLowerCase().replaceAll("\\s+", "_");
        }
        imageName = imageName + "-" + DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date());
        Log.e("Storm8", imageName);
        if (ImageUtil.storeBitmapInPublicPictureDirectory(this, this.screenShotImage, imageName, true)) {
            CallCenter.getGameActivity().showInfoMessage("Your photo has been saved!", 1, 2);
        } else {
            CallCenter.getGameActivity().showInfoMessage("Unabled to save your photo to sd card. Please check if sd card is mounted.", 1, 2);
        }
        // Camera mode is left whether or not the store succeeded; the bitmap itself is released
        // later by onPause.
        exitCameraMode();
    }

    public void publishToFacebook() {
        Log.e("Storm8", "publishToFacebook has not been implemented yet.");
    }

    /**
     * Dismisses the dialog but does not recycle the bitmap, then jumps back to the game page and
     * re-enables the button.
     */
    private void exitCameraMode() {
        if (this.screenShotDialogView != null) {
            this.screenShotDialogView.dismiss();
            this.screenShotDialogView = null;
        }
        AppBase.jumpToPage("GameActivity", 0, 0, 0);
        this.cameraButton.setEnabled(true);
        this.cameraButton.setAlpha(255);
    }

    public void showSaleDialog() {
    }

    public void onCreate() {
        super.onCreate();
        setContentView(getLayout());
        this.cameraButton = (ImageButton) findViewById(R.id.camera_button);
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ScreenShotActivity.this.cameraButtonTapped(view);
            }
        });
        this.closeButton = (ImageButton) findViewById(R.id.close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ScreenShotActivity.this.closeButtonTapped(view);
            }
        });
        // The flash is a plain white ImageView created in code. Adding it last with addContentView
        // at MATCH_PARENT puts it above the whole layout; it starts GONE.
        this.flashView = new ImageView(this);
        this.flashView.setBackgroundColor(Color.WHITE);
        this.flashView.setAlpha(0);
        this.flashView.setVisibility(View.GONE);
        // Each of the five image views that exists in the layout is drawn at half opacity (127);
        // missing ids are skipped.
        for (int transparentBtnId : new int[]{R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5}) {
            ImageView view = (ImageView) findViewById(transparentBtnId);
            if (view != null) {
                view.setAlpha(127);
            }
        }
        addContentView(this.flashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void onResume() {
        super.onResume();
        refresh();
        // Sets the game controller's update rate to 30 while camera mode is showing.
        GameController.instance().setUpdateRate(30.0f);
    }

    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-flow releases the dialog and the bitmap here, the same way
        // discard does, so neither is kept while paused.
        if (this.screenShotDialogView != null) {
            this.screenShotDialogView.dismiss();
            this.screenShotDialogView = null;
        }
        if (this.screenShotImage != null) {
            this.screenShotImage.recycle();
            this.screenShotImage = null;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        OnBoardExpansion.instance().refreshView();
    }

    /**
     * Returns whatever the game's GL view returns, so its touch handling decides whether the event
     * is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return CallCenter.getGameActivity().getGLView().onTouchEvent(event);
    }
}
