/*
 * Shows a modal slider puzzle. A worker thread fetches a captcha and decodes its two Base64
 * images. The main thread then scales the piece to the displayed background and lets the user drag
 * it with a SeekBar. Releasing the thumb sends the raw progress, measured in background-image
 * pixels, for verification on another thread. A non-null ticket goes to the listener before the
 * dialog closes, a rejection loads a fresh captcha, and a request error keeps the current one.
 * State such as captchaId, displayScale and verifying is assigned only on the main thread, and
 * results posted back from worker threads are dropped once the fragment is no longer added.
 */
package com.solmenix.archiveshot.auth;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.solmenix.archiveshot.R;

import auth.CaptchaApi;
import auth.CaptchaData;

/**
 * Dialog fragment that loads a slider captcha from the captcha API and verifies the dragged position.
 */
public class SliderCaptchaDialogFragment extends DialogFragment {

    private static final String TAG = "SliderCaptcha";

    // UI refs
    private ImageView  ivBg;
    private ImageView  ivPiece;
    private SeekBar    seekBar;
    private ProgressBar progressBar;
    private TextView   tvHint;

    private CaptchaApi api;

    /**
     * Bound to the main looper so worker threads can hand UI updates back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // State
    private String captchaId;
    /**
     * All three are in captcha-image pixels, not screen pixels. bgWidth also becomes the SeekBar
     * maximum.
     */
    private int    bgWidth, bgHeight, sliderY;
    private Bitmap pieceBitmap;
    /**
     * Ratio of the displayed background width to bgWidth. For example, a 600 px wide view over a
     * 300 px image gives 2.0, so a progress of 100 moves the piece 200 px.
     */
    private float  displayScale = 1.0f;
    /**
     * Stops a second verification from starting while one is in flight. The SeekBar is also
     * disabled during that time.
     */
    private boolean verifying = false;

    private OnCaptchaPassedListener listener;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public interface OnCaptchaPassedListener {
        void onCaptchaPassed(String ticket);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_FilesCamera);
        // requireContext throws if the fragment is not attached, so the API is created here, once
        // the fragment has been attached.
        api = new CaptchaApi(requireContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Transparent background, no title bar
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature only takes effect before content is set, which is why it runs here
            // before the view is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Taps outside the dialog do not close it; the close text calls dismiss.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_slider_captcha, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 90% of screen width, wrap height
        if (getDialog() != null && getDialog().getWindow() != null) {
            // E.g. a 1080 px wide screen gives a 972 px dialog.
            int widthPx = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            getDialog().getWindow().setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivBg        = view.findViewById(R.id.iv_captcha_bg);
        ivPiece     = view.findViewById(R.id.iv_captcha_piece);
        seekBar     = view.findViewById(R.id.sb_captcha_slider);
        progressBar = view.findViewById(R.id.pb_captcha_loading);
        tvHint      = view.findViewById(R.id.tv_captcha_hint);

        view.findViewById(R.id.tv_captcha_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.tv_captcha_refresh).setOnClickListener(v -> loadCaptcha());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // setProgress(0) in loadCaptcha is not from the user, so it never moves the piece
                // here; setupPiece resets the translation instead.
                if (fromUser && pieceBitmap != null) {
                    // Translate puzzle piece horizontally, scaled to display size
                    ivPiece.setTranslationX(progress * displayScale);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                if (!verifying && captchaId != null) {
                    // The progress is sent unscaled, as an x offset in image pixels, since the
                    // SeekBar maximum equals bgWidth.
                    verifyCaptcha(sb.getProgress());
                }
            }
        });

        loadCaptcha();
    }

    // ------------------------------------------------------------------
    // Load captcha from backend
    // ------------------------------------------------------------------

    private void loadCaptcha() {
        // Disabling the slider and hiding the piece during the fetch keeps the user from dragging
        // or verifying against a captcha that is being replaced.
        showLoading(true);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        ivPiece.setVisibility(View.INVISIBLE);
        tvHint.setText(R.string.captcha_hint_loading);

        // The network call and image decoding run off the main thread.
        new Thread(() -> {
            try {
                CaptchaData data = api.generateCaptcha();

                byte[] bgBytes    = Base64.decode(data.backgroundImage, Base64.DEFAULT);
                byte[] pieceBytes = Base64.decode(data.sliderImage,     Base64.DEFAULT);
                Bitmap bgBmp      = BitmapFactory.decodeByteArray(bgBytes, 0, bgBytes.length);
                Bitmap pieceBmp   = BitmapFactory.decodeByteArray(pieceBytes, 0, pieceBytes.length);

                mainHandler.post(() -> {
                    // The dialog may have been dismissed while the fetch ran; in that case the
                    // result is discarded.
                    if (!isAdded()) return;
                    captchaId   = data.captchaId;
                    bgWidth     = data.bgWidth;
                    bgHeight    = data.bgHeight;
                    sliderY     = data.sliderY;
                    pieceBitmap = pieceBmp;

                    ivBg.setImageBitmap(bgBmp);
                    // Wait for layout so we know the real display width
                    ivBg.post(() -> {
                        if (!isAdded()) return;
                        // The view width is used as laid out, so the scale matches what is
                        // actually shown.
                        displayScale = (float) ivBg.getWidth() / bgWidth;
                        setupPiece();
                        // With the maximum equal to bgWidth, a progress of bgWidth puts the
                        // piece's left edge at the background's right edge.
                        seekBar.setMax(bgWidth);
                        seekBar.setEnabled(true);
                        showLoading(false);
                        tvHint.setText(R.string.captcha_hint_drag);
                    });
                });

            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    tvHint.setText(R.string.captcha_hint_error);
                });
            }
        }).start();
    }

    private void setupPiece() {
        if (pieceBitmap == null) return;
        // The piece uses the same scale as the background, so its size still matches the gap. For
        // example, a 60 px piece at a scale of 2.0 becomes 120 px.
        int pieceW = (int) (pieceBitmap.getWidth()  * displayScale);
        int pieceH = (int) (pieceBitmap.getHeight() * displayScale);

        ViewGroup.LayoutParams lp = ivPiece.getLayoutParams();
        lp.width  = pieceW;
        lp.height = pieceH;
        ivPiece.setLayoutParams(lp);
        ivPiece.setImageBitmap(pieceBitmap);

        // Each new captcha starts the piece at the left, in line with the SeekBar reset to 0.
        ivPiece.setTranslationX(0);
        // The vertical position comes from the server's sliderY and stays fixed while dragging.
        ivPiece.setTranslationY(sliderY * displayScale);
        ivPiece.setVisibility(View.VISIBLE);
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the background's layout space while loading, unlike the progress bar,
        // which is removed with GONE.
        ivBg.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    // ------------------------------------------------------------------
    // Verify
    // ------------------------------------------------------------------

    private void verifyCaptcha(int targetX) {
        verifying = true;
        seekBar.setEnabled(false);
        tvHint.setText(R.string.captcha_hint_verifying);

        new Thread(() -> {
            try {
                // A null ticket means the position was rejected. An exception means the request
                // itself failed.
                String ticket = api.verifyCaptcha(targetX, captchaId);
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    verifying = false;
                    if (ticket != null) {
                        tvHint.setText(R.string.captcha_hint_success);
                        // The 400 ms delay leaves the success hint visible before the listener
                        // receives the ticket and the dialog closes.
                        ivPiece.postDelayed(() -> {
                            if (listener != null) listener.onCaptchaPassed(ticket);
                            dismiss();
                        }, 400);
                    } else {
                        tvHint.setText(R.string.captcha_hint_fail);
                        // Reset after brief delay
                        ivPiece.postDelayed(this::loadCaptcha, 800);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    verifying = false;
                    tvHint.setText(R.string.captcha_hint_error);
                    // After a request error the same captcha stays, and the slider is re-enabled
                    // so the user can drag and submit again.
                    seekBar.setEnabled(true);
                });
            }
        }).start();
    }

    // ------------------------------------------------------------------

    public void setOnCaptchaPassedListener(OnCaptchaPassedListener listener) {
        // The listener is read only when verification succeeds. If none is set, the ticket is
        // dropped and the dialog simply closes.
        this.listener = listener;
    }
}
