/*
 * Drives the send-key form of a signed-in phone account through its country picker and its
 * address-book picker, checking that each picker's choice comes back into the form. A local cloud
 * server is started for the test, the shared session is pointed at it, and the server is stopped
 * in a finally block so a failing assertion does not leave it running. The helpers work together
 * when a contact is added or found: add opens the add dialog, field picks that dialog's edit texts
 * by hint, and row finds a laid-out contact row by its text.
 */
package com.drasalin.elock.activity.main.other;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.device.sharekey.ShareKeyFragment;
import app.net.api.UserSession;

import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Screens;
import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Test
    public void theCountryAndAddressBookPickersFillTheSendKeyForm() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        // Set before any screen is opened, so the app's requests made through the session go to
        // the server just started.
        UserSession.instance.baseUrl = server.baseUrl();
        try {
            Activity home = AppRunner.signInByPhone("13800000001", "test1234");
            Activity_SendKey send = (Activity_SendKey) Screens.openFromHome(home, "Front door", R.id.btnMenu1);
            ShareKeyFragment page = (ShareKeyFragment) send.fragments.get(0);

            // the letter bar jumps to the first country under S, the search narrows the list
            page.areaCodeView.performClick();
            Activity_Country country = (Activity_Country) AppRunner.follow(send);
            // The touch's y is 19.5/28 of the side bar's height, the middle of the twentieth of 28
            // equal bands; with a bar 280 px tall it lands at 195, inside the band from 190 to
            // 200, which the assertion below expects to be S.
            country.sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, country.sideBar.getHeight() * 19.5f / 28, 0));
            AppRunner.await(0);
            int first = ((LinearLayoutManager) country.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Reading first - 1 needs the S section to lie below the top of the list; a row under
            // R just before it shows the jump stopped at the start of the section, not inside it.
            assertEquals("S R", country.displayList.get(first).letter + " " + country.displayList.get(first - 1).letter);
            country.searchEditText.setText("jap");
            // The search "jap" must leave exactly one row, which is then clicked by its text.
            assertEquals(1, country.displayList.size());
            Screens.clickRow(country.recyclerView, "Japan");
            // The country screen's result is handed to the send screen, which must then show the
            // picked country's code in the area-code view.
            Screens.returnResult(send, country);
            assertEquals("+81", page.areaCodeView.getText().toString());

            // two contacts added, one deleted, the other picked
            page.addressBookButton.performClick();
            Activity_AddressBook book = (Activity_AddressBook) AppRunner.follow(send);
            add(book, "13800000002", "Bob");
            add(book, "alice@example.com", "Alice");
            // The row to long-click is found by its text, and the deletion it offers is confirmed
            // in the dialog opened next.
            row(book, "Bob").performLongClick();
            Screens.dialog().findViewById(R.id.btnConfirm).performClick();
            assertEquals(1, book.displayList.size());
            // a search typed and cleared, then a contact added: each contact listed once
            book.searchEditText.setText("x");
            book.searchEditText.setText("");
            add(book, "13800000003", "Carol");
            assertEquals(2, book.displayList.size());
            Screens.clickRow(book.recyclerView, "Alice");
            Screens.returnResult(send, book);
            // The form gets the account Alice was added with, not her display name.
            assertEquals("alice@example.com", page.usernameField.getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Opens the add dialog from the title bar's right button, fills account and name into the
     * fields matched by hint, and confirms.
     */
    static void add(Activity_AddressBook book, String account, String name) {
        book.findViewById(R.id.btnRight).performClick();
        Dialog add = Screens.dialog();
        // typed as the fields' hints ask
        field(add, book.getString(R.string.usernameHint)).setText(account);
        field(add, book.getString(R.string.name)).setText(name);
        add.findViewById(R.id.btnConfirm).performClick();
    }

    /**
     * Tries editText1 and then editText2 and returns the first whose hint equals the given text;
     * fails the test if neither matches.
     */
    static EditText field(Dialog dialog, String hint) {
        for (int id : new int[]{R.id.editText1, R.id.editText2})
            if (hint.contentEquals(((EditText) dialog.findViewById(id)).getHint()))
                return dialog.findViewById(id);
        throw new AssertionError("no field hinted " + hint);
    }

    static View row(Activity_AddressBook book, String text) {
        // Screens.tall is applied first, because the loop below only looks at the child views the
        // recycler has laid out.
        Screens.tall(book.recyclerView);
        for (int i = 0; i < book.recyclerView.getChildCount(); i++)
            if (Screens.texts(book.recyclerView.getChildAt(i)).contains(text))
                return book.recyclerView.getChildAt(i).findViewById(R.id.item);
        // Fails with the text sought when no laid-out row contains it.
        throw new AssertionError(text);
    }
}
