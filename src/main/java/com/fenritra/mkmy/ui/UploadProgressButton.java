/*
 * A compound view that inflates a layout holding a background frame, a rounded progress bar and
 * two labels, then switches them between a plain-button look and an upload-progress look. Each
 * constructor runs init, which inflates and adds the layout and applies the INIT state. After
 * that, callers drive the view through setState and setProgress. States only change colors,
 * visibility and the main text, while setProgress alone changes the bar value and the percentage
 * label. setText and setErrorText show a caller's message over a focus or nofocus background.
 */
package com.fenritra.mkmy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.fenritra.mkmy.R;

/**
 * 上传图片进度的button
 */
public class UploadProgressButton extends FrameLayout {
    private static final String TAG = UploadProgressButton.class.getSimpleName();
    /**
     * Children of the inflated layout, looked up once in init; every public method assumes init
     * has already filled them.
     */
    private FrameLayout mBackLayout;
    private RoundCornerProgressBar mProgressButton;
    private TextView mUploadTextView;
    private TextView mUploadNumTextView;

    public UploadProgressButton(Context context) {
        super(context);
        init(context, null);
    }

    public UploadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UploadProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflated with no parent, so it is attached afterwards through addView with this
        // FrameLayout's default layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.upload_progress_button, null);
        mBackLayout = (FrameLayout) view.findViewById(R.id.upload_layout);
        mProgressButton = (RoundCornerProgressBar) view.findViewById(R.id.upload_button_progressbar);
        mUploadTextView = (TextView) view.findViewById(R.id.upload_textview);
        mUploadNumTextView = (TextView) view.findViewById(R.id.upload_num_textview);
        addView(view);

        // Must run after the four lookups above, because every state method writes to those
        // fields.
        setState(STATE.INIT);
    }


    /**
     * UPLOADING and CONTINUE set the same colors and text, as do PAUSE and ERROR; they differ only
     * in whether the percentage label is shown.
     */
    public enum STATE {
        INIT, UPLOADING, CONTINUE, PAUSE, ERROR, OK;
    }

    /**
     * Each state maps to exactly one private setter. PAUSE, CONTINUE and ERROR leave the
     * percentage label's visibility as the previous state left it.
     */
    public void setState(STATE state) {
        switch (state) {
            case INIT:
                //初始化状态
                setInitState();
                break;
            case UPLOADING:
                //上传中
                setUploadingState();
                break;
            case PAUSE:
                //暂停
                setPausesState();
                break;
            case ERROR:
                //错误
                setErrorState();
                break;
            case CONTINUE:
                //继续上传
                setContinueState();
                break;
            case OK:
                //完成
                setOkState();
                break;
        }
    }


    /**
     * The value is passed through unclamped, so 42 sets the bar to 42 and the label to "42%". This
     * also works while both are hidden, and the latest value shows once UPLOADING makes them
     * visible.
     */
    public void setProgress(int progress) {
        mProgressButton.setProgress(progress);
        mUploadNumTextView.setText(progress + "%");
    }

    /**
     * Gives the INIT look, with the caller's message in place of the fixed label.
     */
    public void setText(String message) {
        mBackLayout.setBackgroundColor(getResources().getColor(R.color.focus));
        mProgressButton.setVisibility(GONE);
        mUploadTextView.setText(message);
        mUploadNumTextView.setVisibility(GONE);
    }

    /**
     * Differs from setText only by using the nofocus background color.
     */
    public void setErrorText(String message) {
        mBackLayout.setBackgroundColor(getResources().getColor(R.color.nofocus));
        mProgressButton.setVisibility(GONE);
        mUploadTextView.setText(message);
        mUploadNumTextView.setVisibility(GONE);
    }

    /*****************************************************
     *
     * ******************private method*******************
     *
     ******************************************************/

    /**
     * 初始化状态
     */
    private void setInitState() {
        mBackLayout.setBackgroundColor(getResources().getColor(R.color.focus));
        mProgressButton.setVisibility(GONE);
        mUploadTextView.setText("购买");
        mUploadNumTextView.setVisibility(GONE);
    }

    /**
     * 上传中
     */
    private void setUploadingState() {
        // This is the only state that makes the percentage label visible.
        mProgressButton.setVisibility(VISIBLE);
        mProgressButton.setProgressColor(getResources().getColor(R.color.focus));
        mProgressButton.setBackgroundColor(getResources().getColor(R.color.progress_bg));
        mUploadTextView.setText("正在上传图片,请不要离开页面");
        mUploadNumTextView.setVisibility(VISIBLE);
    }


    /**
     * 暂停状态
     */
    private void setPausesState() {
        mProgressButton.setVisibility(VISIBLE);
        // Draws the filled part in the nofocus color over the progress_bg track.
        mProgressButton.setProgressColor(getResources().getColor(R.color.nofocus));
        mProgressButton.setBackgroundColor(getResources().getColor(R.color.progress_bg));
        mUploadTextView.setText("网络开小差,点击继续上传");
    }


    /**
     * 继续上传状态
     */
    private void setContinueState() {
        // Same colors and text as UPLOADING, but the percentage label is left as it was.
        mProgressButton.setVisibility(VISIBLE);
        mProgressButton.setProgressColor(getResources().getColor(R.color.focus));
        mProgressButton.setBackgroundColor(getResources().getColor(R.color.progress_bg));
        mUploadTextView.setText("正在上传图片,请不要离开页面");
    }

    /**
     * 错误状态
     */
    private void setErrorState() {
        mProgressButton.setVisibility(VISIBLE);
        mProgressButton.setProgressColor(getResources().getColor(R.color.nofocus));
        mProgressButton.setBackgroundColor(getResources().getColor(R.color.progress_bg));
        mUploadTextView.setText("网络开小差,点击继续上传");
    }

    /**
     * 完成状态
     */
    private void setOkState() {
        // Like INIT, this hides the bar and the percentage label; only the text differs.
        mBackLayout.setBackgroundColor(getResources().getColor(R.color.focus));
        mProgressButton.setVisibility(GONE);
        mUploadTextView.setText("上传完成");
        mUploadNumTextView.setVisibility(GONE);
    }
}
