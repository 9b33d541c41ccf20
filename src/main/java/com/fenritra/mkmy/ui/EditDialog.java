/*
 * Edits a text item's string in a dialog pinned to the bottom of the screen. The caller builds it
 * with an activity, the item's limits and the item, then calls show, which adds it through that
 * activity's fragment manager. onCreateDialog builds the window, an input field with a length
 * limit and an emoji filter, a live character counter, and the confirm and delete buttons. Confirm
 * writes the field back into the item and dismisses, and onDismiss then hides the item's border
 * whichever path closed the dialog.
 */
package com.fenritra.mkmy.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.items.TextItem;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;

import java.util.Arrays;

public class EditDialog extends DialogFragment {
    EditText et_ed_text;
    ImageView iv_ed_confirm;
    ImageView iv_ed_del;
    TextView tv_ed_nums;

    FragmentActivity activity;

    TextItemAttrs attrs;
    TextItem textItem;

    public EditDialog() {
    }

    /**
     * All three arguments are used later: show needs the activity, onCreateDialog reads the limits
     * and the current text, and onDismiss and confirm act on the item.
     */
    public EditDialog(FragmentActivity activity, TextItemAttrs attrs, TextItem textItem) {
        this.activity = activity;
        this.attrs = attrs;
        this.textItem = textItem;
    }

    public void show() {
        show(activity.getSupportFragmentManager(), "EditDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One that the system re-creates has no text item to edit, so it closes.
        if (textItem == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.EditDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pans the window instead of resizing it and asks for the soft keyboard to be shown when
        // the window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) ;
        dialog.setContentView(R.layout.editdialog);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LogUtils.e("onShow");
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the window to the bottom edge and stretches it to the full screen width.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        tv_ed_nums = (TextView) dialog.findViewById(R.id.tv_ed_nums);
        // The counter starts at zero over the limit and is replaced by the watcher as soon as the
        // item's text is loaded below.
        tv_ed_nums.setText("0/" + attrs.getMaxCount());
        et_ed_text = (EditText) dialog.findViewById(R.id.et_ed_text);
        // Filters run in array order: the length filter first cuts an insertion to what still
        // fits, then the emoji filter may drop what remains. The limit arrives as a string, so a
        // non-numeric value throws NumberFormatException while the dialog is built.
        et_ed_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrs.getMaxCount())),emojiInputFilter});
        et_ed_text.requestFocus(); // 强制获取焦点
        et_ed_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.e("s.length() = " + s.length());
                // Example: with a limit of "20" and five characters in the field, the counter
                // reads "5/20".
                tv_ed_nums.setText(s.length() + "/" + attrs.getMaxCount());
            }
        });
        // The watcher is attached before this call, so the counter shows the loaded text's length;
        // the selection then puts the cursor after the last character.
        et_ed_text.setText(textItem.getText());
        et_ed_text.setSelection(et_ed_text.getText().toString().length());

        iv_ed_confirm = (ImageView) dialog.findViewById(R.id.iv_ed_confirm);
        iv_ed_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = et_ed_text.getText().toString();
                // The item takes the field's text as it stands; an empty field sets an empty
                // string.
                textItem.setText(text);
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) et_ed_text.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_ed_text.getWindowToken(), 0);

                // Dismissing runs onDismiss, which hides the item's border.
                dismiss();
            }
        });

        iv_ed_del = (ImageView) dialog.findViewById(R.id.iv_ed_del);
        iv_ed_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through the watcher, so the counter drops to zero over the limit.
                et_ed_text.setText("");
            }
        });
        return dialog;
    }


    /**
     * Rejects any insertion that UIUtil.emojiFilter flags: it shows a toast and returns an empty
     * string, which drops the whole inserted chunk. Returning null keeps the input unchanged. The
     * byte dump and the source text are only written to the log.
     */
    InputFilter emojiInputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source,
                                   int start, int end, Spanned dest, int dstart, int dend) {
            try {
                byte[] bytes = source.toString().getBytes("UNICODE");
                LogUtils.e("emoji = " + Arrays.toString(bytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.e("emoji = " + source);
            if (UIUtil.emojiFilter(source.toString())) {// 判断是否有eomji
                ScApplication.getInstance().showToast("暂不支持emoji表情");
                return "";
            }
            return null;
        }
    };


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        textItem.hideBorder();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the soft-input mode from onCreateDialog again once the view exists.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
