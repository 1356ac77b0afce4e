/*
 * Shows one interstitial image in a borderless dialog, with a close button over its top-right
 * corner. The constructor reads the screen size and derives the button diameter and margin from
 * it. It then builds a FrameLayout that holds the image and the button and sets it as the dialog's
 * content. Tapping the image dismisses the dialog, opens the interstitial's URL and records a
 * click stat through the Tapdaq singleton; tapping the button or outside the dialog only dismisses
 * it.
 */
package com.tapdaq;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

class InterstitialDialog extends Dialog {
    /**
     * Close-button diameter as a share of the longer screen side, e.g. 1920 px × 0.04 = 76.8,
     * truncated to 76.
     */
    private static final double SCREEN_X_BUTTON_RATIO = 0.04;
    /**
     * Share of the screen the image fills along whichever axis constrains it.
     */
    private static final double MAX_SCREEN_INTERSTITIAL_RATIO = 0.8;

    private final XButton xButtonView;
    private final ImageView interstitialView;
    private final FrameLayout frameLayout;

    private final Bitmap image;
    private final int xButtonDiameter;
    /**
     * Half the button diameter, e.g. 76 → 38; it becomes the image's margin on every side, so the
     * top-right button overhangs the image corner by half its size.
     */
    private int xButtonOffset;
    /**
     * Pixel size of the default display, read once in the constructor.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Supplies the image, the URL opened on tap and the copy recorded as a click.
     */
    private TapdaqInterstitial interstitial;

    public InterstitialDialog(Context context, TapdaqInterstitial interstitial) {
        super(context);

        // Must run before getXButtonDiameterPixels and setUp, which read screenWidth and
        // screenHeight; before this call both are still 0.
        setScreenDimensions(context);

        this.interstitial = interstitial;
        this.image = interstitial.getImage();
        xButtonDiameter = getXButtonDiameterPixels();
        xButtonOffset = (int) (xButtonDiameter * 0.5);

        frameLayout = new FrameLayout(context);
        interstitialView = new ImageView(context);
        xButtonView = new XButton(context, xButtonDiameter);

        setUp(context);
    }

    private void setScreenDimensions(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
    }

    private void setUp(Context context) {
        // Window features must be requested before setContentView, which setUp calls last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        // Lets only the image and button show, without the dialog's own background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setUpFrameLayout();
        setUpInterstitialView(context);
        setUpXButtonView(context);

        // The button is added after the image so it is drawn above it.
        frameLayout.addView(interstitialView);
        frameLayout.addView(xButtonView);

        setContentView(frameLayout);
    }

    private void setUpFrameLayout() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frameLayoutParams);
    }

    private void setUpInterstitialView(Context context) {
        FrameLayout.LayoutParams layoutParamsInterstitial = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                         ViewGroup.LayoutParams.WRAP_CONTENT);

        setHeightAndWidthLayoutParams(context, layoutParamsInterstitial);

        // Reserves room around the image for the button's overhang.
        layoutParamsInterstitial.setMargins(xButtonOffset, xButtonOffset, xButtonOffset, xButtonOffset);

        interstitialView.setImageBitmap(image);
        interstitialView.setClickable(true);
        interstitialView.setLayoutParams(layoutParamsInterstitial);
        interstitialView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // Opens the campaign URL with whatever handles ACTION_VIEW, then records the
                // click, also when no app can open the URL.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interstitial.getUrl())));
                } catch (ActivityNotFoundException e) {
                    Log.e("TAPDAQ", "No app can open the interstitial's URL.");
                }
                sendClickData();
            }
        });
    }

    /**
     * Scales the image to 80% of the screen along its constraining axis and keeps its aspect
     * ratio. Example: a 1080×1920 screen (ratio 1.78) and a 600×800 image (ratio 1.33) take the
     * width branch; width = 864, and with an intrinsic width of 600 the factor is 1.44, so height
     * = 1152.
     */
    private void setHeightAndWidthLayoutParams(Context context, FrameLayout.LayoutParams layoutParamsInterstitial) {
        double displayRatio = getDisplayAspectRatio();
        double imageRatio = getInterstitialAspectRatio();

        if(imageRatio > displayRatio){
            // The interstitial is taller in proportion to its width than the display, so the height
            // is constrained and the width follows from it
            int maxInterstitialHeight = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            // Scale factor taken from the drawable's intrinsic height; the width uses the same
            // factor.
            double ratioToMaxSize = (double) maxInterstitialHeight / getInterstitialAsDrawable(context).getIntrinsicHeight();
            layoutParamsInterstitial.height = maxInterstitialHeight;
            layoutParamsInterstitial.width = (int) (getInterstitialAsDrawable(context).getIntrinsicWidth() * ratioToMaxSize);
        }
        else if (imageRatio < displayRatio){
            int maxInterstitialWidth = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
            double ratioToMaxSize = (double) maxInterstitialWidth / getInterstitialAsDrawable(context).getIntrinsicWidth();
            layoutParamsInterstitial.width = maxInterstitialWidth;
            layoutParamsInterstitial.height = (int) (getInterstitialAsDrawable(context).getIntrinsicHeight() * ratioToMaxSize);
        }
        else{
            // The display and interstitial are the same ratio so it doesn't matter which gets set first.
            layoutParamsInterstitial.height = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenHeight);
            layoutParamsInterstitial.width = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenWidth);
        }
    }

    private BitmapDrawable getInterstitialAsDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), image);
    }

    private double getInterstitialAspectRatio() {
        return (double) image.getHeight() / image.getWidth();
    }

    private double getDisplayAspectRatio() {
        return (double) screenHeight / screenWidth;
    }

    @SuppressLint("RtlHardcoded")
    private void setUpXButtonView(Context context) {
        FrameLayout.LayoutParams layoutParamsXButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                    FrameLayout.LayoutParams.WRAP_CONTENT);
        // With FrameLayout's default top alignment this pins the button to the top-right corner;
        // the lint suppression covers using RIGHT rather than END.
        layoutParamsXButton.gravity = Gravity.RIGHT;
        // A blank bitmap of the button's diameter gives the wrap_content view that exact size.
        final Bitmap bitMapCircle = Bitmap.createBitmap(xButtonDiameter, xButtonDiameter, Bitmap.Config.ARGB_8888);
        final BitmapDrawable drawableXButton = new BitmapDrawable(context.getResources(), bitMapCircle);
        xButtonView.setImageDrawable(drawableXButton);
        xButtonView.setLayoutParams(layoutParamsXButton);
        xButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Queues the interstitial's click copy as an unsent stat, then tries to send all queued stats;
     * if Tapdaq isn't initialized, the send attempt logs and returns and the stat stays queued.
     */
    private void sendClickData() {
        Tapdaq.tapdaq().addUnsentStats(interstitial.getClickedCopy());
        Tapdaq.tapdaq().attemptToSendUnsentStats(getContext());
    }

    private int getXButtonDiameterPixels() {
        // Uses the longer side so the button has the same size in either orientation, e.g.
        // 1080×1920 and 1920×1080 both give 76.
        return (screenHeight > screenWidth) ? (int) (screenHeight*SCREEN_X_BUTTON_RATIO) : (int) (screenWidth*SCREEN_X_BUTTON_RATIO);
    }
}
