package com.drasalin.elock.activity.main.next.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import org.robolectric.shadows.ShadowDialog;

import start.AppRunner;

/** Steps of the key, password and record screens, as a user takes them. */
public final class Screens {
    private Screens() {
    }

    /** Presses a button on the home row of the named lock; returns the screen it opens. */
    public static Activity openFromHome(Activity home, String lock, int button) {
        ListView list = tall(home.findViewById(R.id.list));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (lock.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(button).performClick();
                return AppRunner.follow(home);
            }
        }
        throw new AssertionError(lock + " not on home: " + AppRunner.describe(home));
    }

    /** Waits for the cloud's answer, then for the screen it leads to and that screen's own requests. */
    public static Activity settle(Activity current) {
        AppRunner.await(1500);
        Activity next = AppRunner.follow(current);
        AppRunner.await(1500);
        return next;
    }

    /** Hands the result a picker finished with back to the screen that opened it. */
    public static void returnResult(Activity caller, Activity picker) {
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.await(100);
    }

    /** Clicks the row of a recycler list that shows the text. */
    public static void clickRow(RecyclerView list, String text) {
        tall(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (texts(item).contains(text)) {
                item.findViewById(R.id.item).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Lays a list out tall enough to hold all its rows. */
    public static <T extends View> T tall(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    public static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String toast() {
        AppRunner.await(0);
        return MyBaseApplication.ToastHolder.messageView.getText().toString();
    }
}
