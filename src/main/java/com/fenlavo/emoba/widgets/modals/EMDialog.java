/*
 * Builds a dialog's whole view tree in code: a rounded vertical layout holding an optional title,
 * an optional message, a body chosen by the builder's ModalType, and a row of buttons. Look and
 * cancelability come from static fields that setupStyle changes for all dialogs. The constructor
 * reads those fields while building, and onStart reads the animation type each time the dialog
 * shows. During the build the list or time picker body is stored in result, and okResult turns it
 * into the value handed to the OK callback.
 */
package com.fenlavo.emoba.widgets.modals;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType;
import com.fenlavo.emoba.widgets.models.MultiSelectOptions;
import com.fenlavo.emoba.widgets.models.SingleSelectOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A modal with a title bar, a message, a body that depends on the ModalType, and OK and cancel
 * buttons. Both buttons close it; OK then calls its callback with the result:
 * Warning: null; SingleSelect: the checked position (Integer), or null when none is checked;
 * MultiSelect: the ListView, whose getCheckedItemPositions() are the checked rows;
 * TimePicker: the TimePicker.
 * Build one with EMDialogBuilder. The look is shared by every dialog and set with setupStyle.
 */
public class EMDialog extends Dialog {

    public enum ModalType {Warning, SingleSelect, MultiSelect, TimePicker}

    // Colours are colour resource ids.
    private static EMDialogAnimType animType = EMDialogAnimType.Grow;
    /**
     * The corner radius is in dp and is turned into pixels in buildContent; the colour fields hold
     * resource ids that color() resolves.
     */
    private static int cornerRadius = 5;
    private static int backgroundColor = R.color.white;
    private static int messageColor = R.color.black;
    private static int titleColor = R.color.white;
    private static int titleBackgroundColor = R.color.colorPrimary;
    private static int buttonColor = R.color.colorPrimary;
    private static int buttonTextColor = R.color.white;
    private static boolean cancelable = true;

    /**
     * Sets the look of the dialogs built afterwards.
     *
     * @param cornerRadius in dp
     * @param cancelable   true lets back and a tap outside close a dialog without its callback
     */
    public static void setupStyle(EMDialogAnimType animType, int cornerRadius, int backgroundColor,
                                  int messageColor, int titleColor, int titleBackgroundColor,
                                  int buttonColor, int buttonTextColor, boolean cancelable) {
        // Only the static fields change. Dialogs already built keep their colours, corners and
        // cancelability, but animType is read in onStart, so it applies to any dialog shown
        // afterwards.
        EMDialog.animType = animType;
        EMDialog.cornerRadius = cornerRadius;
        EMDialog.backgroundColor = backgroundColor;
        EMDialog.messageColor = messageColor;
        EMDialog.titleColor = titleColor;
        EMDialog.titleBackgroundColor = titleBackgroundColor;
        EMDialog.buttonColor = buttonColor;
        EMDialog.buttonTextColor = buttonTextColor;
        EMDialog.cancelable = cancelable;
    }

    private final EMDialogBuilder builder;
    /**
     * The root layout, kept so that onStart can animate it.
     */
    private final View contentView;
    // What the OK callback is given.
    private Object result;

    private EMDialog(EMDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        // Window features must be requested before setContentView, so the platform title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        contentView = buildContent();
        setContentView(contentView);
        // A transparent window background lets the root's rounded corners show instead of a square
        // window frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // 85% of the screen width: a screen 1080 px wide gives a dialog 918 px wide, and the
        // height follows the content.
        getWindow().setLayout(width * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With any other animType the dialog appears without this animation.
        if (animType == EMDialogAnimType.Grow) {
            AnimationSet grow = new AnimationSet(true);
            // Scales from 80% to full size about the view's centre while fading in; both take the
            // set's 200 ms.
            grow.addAnimation(new ScaleAnimation(0.8f, 1, 0.8f, 1,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
            grow.addAnimation(new AlphaAnimation(0, 1));
            grow.setDuration(200);
            contentView.startAnimation(grow);
        }
    }

    private int dp(int dp) {
        return EMDrawingUtils.dpToPx(getContext(), dp);
    }

    private int color(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    private static GradientDrawable shape(int color, float topRadius, float bottomRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radii come as x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so the first four values round the top and the last four round the bottom.
        shape.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius,
                bottomRadius, bottomRadius, bottomRadius, bottomRadius});
        return shape;
    }

    private TextView textView(int id, String text, int colorRes) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setText(text);
        view.setTextColor(color(colorRes));
        view.setTextSize(16);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        return view;
    }

    private View buildContent() {
        // A cornerRadius of 5 at 2x density gives 10 px for every rounded corner.
        float radius = dp(cornerRadius);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(shape(color(backgroundColor), radius, radius));

        // The title and the message are each left out when null.
        if (builder.title != null) {
            TextView title = textView(R.id.emDialogTitle, builder.title, titleColor);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            // Only the top is rounded, so the title bar fits the root's top corners and meets the
            // body with a straight edge.
            title.setBackground(shape(color(titleBackgroundColor), radius, 0));
            root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (builder.msg != null) {
            root.addView(textView(R.id.emDialogMessage, builder.msg, messageColor),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Warning adds no body, so only the message and the buttons show.
        switch (builder.type) {
            case SingleSelect:
                // The list shrinks to leave room for the buttons when it is long.
                root.addView(buildSingleSelect(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                break;
            case MultiSelect:
                root.addView(buildMultiSelect(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                break;
            case TimePicker:
                root.addView(buildTimePicker(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                break;
            default:
                break;
        }
        root.addView(buildButtons(radius));
        return root;
    }

    private ListView buildList(int itemLayout, int choiceMode, List<String> options) {
        ListView list = new ListView(getContext());
        list.setId(R.id.emDialogList);
        list.setChoiceMode(choiceMode);
        list.setAdapter(new ArrayAdapter<>(getContext(), itemLayout, options));
        // Kept so that okResult can read the checked rows after OK is tapped.
        result = list;
        return list;
    }

    private ListView buildSingleSelect() {
        SingleSelectOptions options = builder.singleSelectOptions;
        // SingleSelect needs setSingleSelectOptions before build, because its options are read
        // here.
        ListView list = buildList(android.R.layout.simple_list_item_single_choice, ListView.CHOICE_MODE_SINGLE, options.options);
        // Out-of-range positions are ignored: -1, or 3 with three options, leaves nothing checked,
        // and OK then passes null.
        if (options.selectedPosition >= 0 && options.selectedPosition < options.options.size()) {
            list.setItemChecked(options.selectedPosition, true);
        }
        return list;
    }

    private ListView buildMultiSelect() {
        MultiSelectOptions options = builder.multiSelectOptions;
        ListView list = buildList(android.R.layout.simple_list_item_multiple_choice, ListView.CHOICE_MODE_MULTIPLE, options.options);
        // A null list of positions leaves every row unchecked.
        if (options.checkedPositions != null) {
            for (Integer position : options.checkedPositions) {
                list.setItemChecked(position, true);
            }
        }
        return list;
    }

    @SuppressWarnings("deprecation")
    private TimePicker buildTimePicker() {
        TimePicker picker = new TimePicker(getContext());
        picker.setId(R.id.emDialogTimePicker);
        // Without a preset date the picker keeps its own starting time; with one, the hour (0 to
        // 23) and minute are taken in the device's time zone.
        if (builder.presetDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(builder.presetDate);
            picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        result = picker;
        return picker;
    }

    private Button button(int id, String text, int textColorRes, int backgroundColorRes, float radius) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        // Keeps the button text as given instead of the platform's upper-case default.
        button.setAllCaps(false);
        button.setTextColor(color(textColorRes));
        button.setBackground(shape(color(backgroundColorRes), radius, radius));
        // Zero width with weight 1 makes the buttons share the row equally, each with 8 dp on both
        // sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(8), 0, dp(8), 0);
        button.setLayoutParams(params);
        return button;
    }

    private View buildButtons(float radius) {
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(dp(8), dp(12), dp(8), dp(12));
        if (builder.cancelBtnText != null) {
            // Its colours are swapped relative to OK: text in buttonColor on the dialog's
            // background colour.
            Button cancel = button(R.id.emDialogCancel, builder.cancelBtnText, buttonColor, backgroundColor, radius);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog; the OK callback is not called.
                    dismiss();
                }
            });
            row.addView(cancel);
        }
        Button ok = button(R.id.emDialogOk, builder.okBtnText, buttonTextColor, buttonColor, radius);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, but result still holds the
                // list or picker, so their state can still be read.
                dismiss();
                if (builder.okCallback != null) {
                    builder.okCallback.callback(okResult());
                }
            }
        });
        row.addView(ok);
        return row;
    }

    private Object okResult() {
        if (builder.type == ModalType.SingleSelect) {
            int position = ((ListView) result).getCheckedItemPosition();
            // INVALID_POSITION becomes null; any other position is boxed to an Integer.
            return position == ListView.INVALID_POSITION ? null : position;
        }
        // Warning never sets result, so it answers null; MultiSelect and TimePicker hand over the
        // view itself.
        return result;
    }

    public static class EMDialogBuilder {
        private final Context context;
        private final ModalType type;
        private String title;
        private String msg;
        private String okBtnText = "OK";
        private String cancelBtnText;
        private Callback okCallback;
        private SingleSelectOptions singleSelectOptions;
        private MultiSelectOptions multiSelectOptions;
        private Date presetDate;

        public EMDialogBuilder(Context context, ModalType type) {
            this.context = context;
            this.type = type;
        }

        public EMDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public EMDialogBuilder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        /**
         * The OK button's text, "OK" unless set.
         */
        public EMDialogBuilder setOkBtnText(String okBtnText) {
            this.okBtnText = okBtnText;
            return this;
        }

        /**
         * Adds a cancel button with this text; without it the dialog has none.
         */
        public EMDialogBuilder setCancelBtnText(String cancelBtnText) {
            this.cancelBtnText = cancelBtnText;
            return this;
        }

        /**
         * Sets the OK text and the callback together; a null callback leaves OK only closing the
         * dialog.
         */
        public EMDialogBuilder setupOkButton(String okBtnText, Callback okCallback) {
            this.okBtnText = okBtnText;
            this.okCallback = okCallback;
            return this;
        }

        public EMDialogBuilder setSingleSelectOptions(SingleSelectOptions singleSelectOptions) {
            this.singleSelectOptions = singleSelectOptions;
            return this;
        }

        public EMDialogBuilder setMultiSelectOptions(MultiSelectOptions multiSelectOptions) {
            this.multiSelectOptions = multiSelectOptions;
            return this;
        }

        /**
         * The time the TimePicker shows when it opens.
         */
        public EMDialogBuilder setPresetDate(Date presetDate) {
            this.presetDate = presetDate;
            return this;
        }

        public EMDialog build() {
            // The view tree is built right away, so the options, the preset date and setupStyle
            // must be set before this call.
            return new EMDialog(this);
        }
    }
}
