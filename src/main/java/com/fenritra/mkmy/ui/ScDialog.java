/*
 * Shows a dialog whose layout is picked by buttonNum and buttonType: a message alone or with a
 * progress bar (0), one button (1), two buttons (2), or an info layout (-1). onCreateView reads
 * the texts and callbacks from the setters, so they must be set before the dialog is shown. After
 * that, only the progress methods and changeConfimText change what is on screen. Clicking a button
 * only runs its callback and never dismisses the dialog. onDestroy clears the application's dialog
 * reference when it still points here.
 */
package com.fenritra.mkmy.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.ScApplication;

/**
 * 自定义Dialog
 *
 */
public class ScDialog extends DialogFragment {
    /**
     * Button and version texts. A null or empty value keeps the text that the layout already has.
     */
    String text,cancelText,confirmText, versionText;

    /**
     * Set only by the constructor and read once in onCreateView to choose the layout.
     */
    int buttonNum = 0, buttonType = 0, y = -1;

    /**
     * Either one may be null, and then a click on that button does nothing.
     */
    OnTriggerlistener cancel, confirm;   // 回调函数

    LinearLayout layout = null;

    TextView tv_dialog_num;
    /**
     * Set only for buttonNum 0 with buttonType 2; in every other layout, setProgress and
     * setProgressMax do nothing.
     */
    RoundCornerProgressBar rcpb_dialog;

    TextView tv_dialog_confirm;
    TextView tv_dialog_cancel;

    FragmentActivity activity;

    public ScDialog() {
    }

    public ScDialog(FragmentActivity activity, String text, int buttonNum,int buttonType) {
        this.activity = activity;
        this.text = text;
        this.buttonNum = buttonNum;
        this.buttonType = buttonType;
    }

    public void show() {
        show(activity.getSupportFragmentManager(), "ScDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One that the system re-creates has lost its texts and callbacks, so it closes; its screen
        // shows a new one when it needs it.
        if (activity == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * @param buttonNum 1-一按钮 2-两按钮 0-加载 -1-固定样式
     * @param buttonType 1-文本 2-进度条
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);  // 去掉标题
        // A colour of 0 is fully transparent, so only the inflated layout's own shape is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));// 背景颜色

        if (buttonNum == 0) {
            if (buttonType == 1) {
                layout = (LinearLayout) inflater.inflate(R.layout.dialog_no_button, container);
            } else if (buttonType == 2){
                layout = (LinearLayout) inflater.inflate(R.layout.dialog_num, container);
                tv_dialog_num = (TextView) layout.findViewById(R.id.tv_dialog_num);
                rcpb_dialog = (RoundCornerProgressBar) layout.findViewById(R.id.rcpb_dialog);
            }
        } else if (buttonNum == 1) {
            layout = (LinearLayout) inflater.inflate(R.layout.dialog_one_button, container);
            TextView tv_dialog_confirm = (TextView) layout.findViewById(R.id.tv_dialog_confirm);
            if (!TextUtils.isEmpty(confirmText)) {
                tv_dialog_confirm.setText(confirmText);
            }
            tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (confirm != null) {
                        confirm.onTrigger();
                    }
                }
            });
        } else if (buttonNum == 2){
            if (buttonType == 1) {
                layout = (LinearLayout) inflater.inflate(R.layout.dialog_two_button1, container);
            } else {
                layout = (LinearLayout) inflater.inflate(R.layout.dialog_two_button2, container);
            }
            // 取消
            TextView tv_dialog_cancel = (TextView) layout.findViewById(R.id.tv_dialog_cancel);
            if (!TextUtils.isEmpty(cancelText)) {
                tv_dialog_cancel.setText(cancelText);
            }
            tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cancel != null) {
                        cancel.onTrigger();
                    }
                }
            });
            // 确认
            TextView tv_dialog_confirm = (TextView) layout.findViewById(R.id.tv_dialog_confirm);
            if (!TextUtils.isEmpty(confirmText)) {
                tv_dialog_confirm.setText(confirmText);
            }
            tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (confirm != null) {
                        confirm.onTrigger();
                    }
                }
            });
        } else if (buttonNum == -1) {
            if (buttonType == 1) {
                layout = (LinearLayout) inflater.inflate(R.layout.dialog_info, container);
            }
            TextView tv_dialog_version = (TextView) layout.findViewById(R.id.tv_dialog_version);
            if (!TextUtils.isEmpty(versionText)) {
                tv_dialog_version.setText(versionText);
            }
            TextView tv_dialog_confirm = (TextView) layout.findViewById(R.id.tv_dialog_confirm);
            if (!TextUtils.isEmpty(confirmText)) {
                tv_dialog_confirm.setText(confirmText);
            }
            tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (confirm != null) {
                        confirm.onTrigger();
                    }
                }
            });
        }

        // Every layout inflated above must contain this id, because the main text is set on all of
        // them.
        TextView tv_dialog_text = (TextView) layout.findViewById(R.id.tv_dialog_text);
        tv_dialog_text.setText(text);

        return layout;
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    public void setConfirmText(String text) {
        confirmText = text;
    }

    public void setVersionText(String text) {
        versionText = text;
    }

    /**
     * Example: with a max of 120 and num 30, per is (int) (30 / 120 * 100) = 25, shown as "25%".
     * The percentage uses the bar's current max, so setProgressMax should come first.
     */
    public void setProgress(float num) {
        if (tv_dialog_num != null) {
            float max = rcpb_dialog.getMax();
            int per = (int) (num / max * 100);
            tv_dialog_num.setText(per + "%");
        }
        if (rcpb_dialog != null) {
            rcpb_dialog.setProgress(num);
        }
    }
    public void setProgressMax(int num) {
        if (rcpb_dialog != null) {
            rcpb_dialog.setMax(num);
        }
    }

    public OnTriggerlistener getCancel() {
        return cancel;
    }

    public void setCancel(OnTriggerlistener cancel) {
        this.cancel = cancel;
    }

    public OnTriggerlistener getConfirm() {
        return confirm;
    }

    public void setConfirm(OnTriggerlistener confirm) {
        this.confirm = confirm;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, whichever button or path closed the dialog; a newer dialog,
        // shown after this one was dismissed, stays.
        if (ScApplication.getInstance().scDialog == this) {
            ScApplication.getInstance().dismissDialog();
        }
    }

    /**
     * Unlike setConfirmText, this changes the button that is already on screen. It needs
     * onCreateView to have run, since it reads layout.
     */
    public void changeConfimText(String str) {
        if(!TextUtils.isEmpty(str)) {
            TextView tv_dialog_confirm = (TextView) layout.findViewById(R.id.tv_dialog_confirm);
            tv_dialog_confirm.setText(str);
        }
    }

    /**
     * Runs when its button is tapped. The dialog stays open unless the callback closes it.
     */
    public interface OnTriggerlistener {
        void onTrigger();
    }
}
