package info.fenrivio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import info.fenrivio.mobile.services.InfobaseInstaller;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a reader does with the app in the tests: start it, install and open infobases in the picker.
 */
public final class Reader {

    private Reader() {
    }

    /** Starts the app on a fresh install and returns {main screen, picker}. */
    public static Activity[] start() {
        Activity main = Device.next(Device.launch());
        return new Activity[] {main, Device.next(main)};
    }

    /** The packed position of the picker's row of the infobase with this code, in the first group that lists it. */
    private static long position(ExpandableListView list, String code) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (code.equals(((AvailableInfobaseVo) adapter.getChild(group, child)).getCode())) {
                    return ExpandableListView.getPackedPositionForChild(group, child);
                }
            }
        }
        throw new AssertionError(code + " is not in the picker");
    }

    /** Taps the picker's row of the infobase with this code. */
    public static void tap(Activity picker, String code) {
        ExpandableListView list = picker.findViewById(R.id.listView);
        long position = position(list, code);
        list.expandGroup(ExpandableListView.getPackedPositionGroup(position));
        list.performItemClick(null, list.getFlatListPosition(position), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the download button of the row of the infobase with this code, and lets the installer run. */
    public static void download(Activity picker, String code) {
        ExpandableListView list = picker.findViewById(R.id.listView);
        long position = position(list, code);
        list.getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(position),
                ExpandableListView.getPackedPositionChild(position), false, null, list).findViewById(R.id.ivDownload).performClick();
        Device.runService(InfobaseInstaller.class);
    }

    /** The row of the infobase with this code. */
    public static AvailableInfobaseVo row(Activity picker, String code) {
        ExpandableListView list = picker.findViewById(R.id.listView);
        long position = position(list, code);
        return (AvailableInfobaseVo) list.getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(position), ExpandableListView.getPackedPositionChild(position));
    }

    /** Presses a button of the dialog on top. */
    public static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a NEW or UPDATED row, agrees to download, and lets the installer run. */
    public static void install(Activity picker, String code) {
        tap(picker, code);
        press(DialogInterface.BUTTON_POSITIVE);
        Device.runService(InfobaseInstaller.class);
    }

    /** Starts the app, installs these infobases and opens the first; returns the main screen. */
    public static Activity open(String... codes) {
        Activity[] screens = start();
        for (String code : codes) {
            install(screens[1], code);
        }
        tap(screens[1], codes[0]);
        Device.back(screens[1], screens[0]);
        return screens[0];
    }

    /** Whether a text stands out from its screen's window: light on dark, or dark on light. */
    public static boolean readable(Activity screen, int textId) {
        float text = Color.luminance(((TextView) screen.findViewById(textId)).getCurrentTextColor());
        float window = Color.luminance(((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
        return Math.abs(text - window) > 0.5f;
    }
}
