/*
 * Wraps common Android intents (email, dialer, group SMS, map link, web link, store page, calendar
 * event editor, image pick) behind static helpers, plus makeAutoLink, which binds a view's click
 * to one of them by AutoLinkType. The email, phone, SMS, map and URL helpers catch
 * ActivityNotFoundException, print the trace and show an alert through showUnsupportedActionModal.
 * openAppStore instead falls back to a web URL. openCalendar and showImagePicker let that
 * exception propagate.
 */
package com.fenlavo.emoba.utils;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;

import com.fenlavo.emoba.widgets.modals.EMModal;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Universal methods for showing maps, email, etc.
 *
 */
public class EMIntentUtils {

    /**
     * Request code passed to startActivityForResult, so the fragment's onActivityResult sees 1 for
     * pick results.
     */
    private static final int SELECT_PHOTO = 1;

    /**
     * value is the capitalized name that openCalendar upper-cases into the recurrence rule, for
     * example Monthly becomes "FREQ=MONTHLY".
     */
    public enum CalendarFrequency {
        Daily ("Daily"), Weekly("Weekly"), Monthly("Monthly");
        public String value;
        CalendarFrequency(String val) {
            value = val;
        }
    }

    public enum AutoLinkType {
        URL, PHONE, MAP, EMAIL
    }

    /**
     * Sets OnClick action on view to AutoLink related actions
     * @param context A Context of the application package where the view resides.
     * @param view View to associate OnClick action
     * @param text String to parse AutoLink
     * @param type type of AutoLink view should perform when clicked
     */
    public static void makeAutoLink(final Context context, View view, final String text, final AutoLinkType type) {
        // The listener captures context, text and type at call time, and it replaces any click
        // listener already on the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null or empty text makes the click do nothing; the switch has no default, so
                // every AutoLinkType is handled explicitly.
                if(text != null && !text.equals("")) {
                    switch (type){
                        case URL:
                            showURL(context, text);
                            break;
                        case MAP:
                            showMap(context, text);
                            break;
                        case PHONE:
                            showPhone(context, text);
                            break;
                        case EMAIL:
                            showEmail(context, text);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Convenience overload with no attachment and no CC list.
     */
    public static void showEmail(Context context, String subject, String text, String to) {
        showEmail(context, subject, text, null, null, to);
    }

    public static void showEmail(Context context, String text) {
        // "Send Email" is used both as the subject and as the chooser title. The text is the
        // recipient.
        showEmail(context, "Send Email", "", null, null, text);
    }

    /**
     * Sends ACTION_SEND as text/plain through a chooser, and the subject doubles as the chooser
     * title.
     */
    public static void showEmail(Context context, String subject, String text, Uri attachmentUri, String[] ccs, String to) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        if(ccs != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccs);
        }

        if(attachmentUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // Lets the receiving app read the attachment URI, which a content URI would otherwise
            // deny it.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in one.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(emailIntent, subject);
        try {
            // NEW_TASK lets this start from a non-Activity context; setFlags replaces any flags
            // the chooser intent already had.
            context.startActivity(chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showUnsupportedActionModal(context);
        }
    }

    public static void showUnsupportedActionModal(Context context) {
        EMModal.showAlert(context, "Unsupported Action", "Cannot perform this action on this device.");
    }

    public static void showPhone(Context context, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showUnsupportedActionModal(context);
        }
    }

    public static void sendGroupText(Context context, List<String> addresses) {
        // Recipients are joined with semicolons, for example ["111", "222"] gives "smsto:111;222".
        // Unlike showPhone and showURL, no NEW_TASK flag is set, so the context should be an
        // Activity.
        Intent smsMsgAppIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", addresses)));
        smsMsgAppIntent.putExtra("sms_body", "");
        try {
            context.startActivity(smsMsgAppIntent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
            showUnsupportedActionModal(context);
        }
    }

    public static void showMap(Context context, String address) {
        // The address is appended to the maps place URL as given, and the link opens in whichever
        // app handles that https URL.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" + address);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            context.startActivity(mapIntent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
            showUnsupportedActionModal(context);
        }
    }

    /**
     * Uri.parse adds no scheme, so the text should already carry one for a viewer to match.
     */
    public static void showURL(Context context, String URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showUnsupportedActionModal(context);
        }
    }

    /**
     * Tries the market: URI first, which a store app handles, and falls back to the web store page
     * if nothing does.
     */
    public void openAppStore(Context context) {
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store screen out of this app's back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as its own task.
        rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            // The fallback launch is not inside a try, so it throws if no browser handles it
            // either.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Delegates to openCalendar with addEvent set to true.
     */
    public static void addCalendarEvent(Context context, String Title, Date startDate, boolean isRecurring, CalendarFrequency frequency) {
        openCalendar(context, Title, startDate, true, isRecurring, frequency);
    }

    /**
     * ACTION_EDIT on the event item type opens a calendar app's event editor prefilled with these
     * extras. The launch is not wrapped in a try.
     */
    public static void openCalendar(Context context, String title, Date startDate, boolean addEvent, boolean isRecurring, CalendarFrequency frequency) {
        Calendar cal = Calendar.getInstance();

        // A null startDate leaves the calendar at the current time.
        if(startDate != null)
            cal.setTime(startDate);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
        // The event runs from the begin time for one hour, so it is not all-day.
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

        if (isRecurring) {
            // frequency must be non-null when isRecurring is true. Its value string is upper-cased,
            // for example Weekly gives "FREQ=WEEKLY".
            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=" + frequency.value.toUpperCase(Locale.US));
        }

        // The end time is 3,600,000 ms after the begin time, for example a begin of 1,000,000
        // gives an end of 4,600,000.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis() + 60 * 60 * 1000);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        context.startActivity(intent);
    }

    /**
     * to get the image from gallery
     */
    public static Intent showImagePicker(Fragment fragment, String type) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType(type);
        fragment.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        return photoPickerIntent;
    }
}
