/*
 * Shows the signed-in account's address book as a sorted, sectioned list with a letter side bar
 * and a search box, and returns the tapped entry to the caller. Entries live in a
 * SharedPreferences file named "GKLOCK_ADDRESS_BOOKS_" plus the account, with the number as key
 * and the name as value. loadContacts reads that file into allContacts and a fresh displayList,
 * and refreshList points the adapter at whichever list should show. A long press deletes an entry
 * and the title bar's right button adds one; both write the file, reload and refresh. initData and
 * loadData use the views found in initView, and loadData's listeners use the adapter built in
 * initData.
 */
package com.drasalin.elock.activity.main.other;

import app.util.ActivityUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.DialogCallback;
import app.lock.util.StringHelper;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import core.base.utils.pinyin.ContactComparator;
import core.base.utils.pinyin.ContactItem;
import core.base.utils.pinyin.ContactSearch;
import core.base.utils.pinyin.PinyinConverter;
import core.base.widget.decoration.GridSpanLookup;
import core.base.widget.decoration.RecyclerDecoration;
import core.base.widget.decoration.section.SectionNameProvider;

import com.base.widgets.SideBar;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Activity_AddressBook extends MyBaseActivity implements View.OnClickListener{
    public RecyclerView recyclerView;
    public TextView dialogTextView;
    public SideBar sideBar;
    public EditText searchEditText;
    public RecyclerView.Adapter adapter;
    /**
     * This is what the adapter shows. It is either rebuilt as a new list by loadContacts or replaced by
     * a search result list.
     */
    public List<ContactItem> displayList = new ArrayList<>();
    public AddContactDialog addDialog;
    /**
     * Full sorted contact list, cleared and refilled in place by loadContacts. An empty search
     * hands this same list to refreshList, so displayList and allContacts can then be one object.
     */
    public List<ContactItem> allContacts = new ArrayList<>();
    /**
     * Holds the chosen row's name; it is sent back as the "userNickName" extra.
     */
    public String selectedNickName = null;
    /**
     * Holds the chosen row's number, which is also its preferences key; it is sent back as
     * "userName" and used as the key to remove on delete.
     */
    public String selectedName =null;

    @Override
    public void initData() {
        sideBar.setTextView(dialogTextView);
        loadContacts();
        SectionNameProvider sectionNameProvider = new SectionNameProvider() {
            @Override
            public String getSectionName(int position) {
                // The decoration may ask about positions outside the current list; those get null
                // instead of an IndexOutOfBoundsException.
                if (displayList.size() > position && position > -1) {
                    return displayList.get(position).letter;
                }
                return null;
            }
        };
        RecyclerDecoration recyclerDecoration = new RecyclerDecoration(sectionNameProvider, null);
        recyclerDecoration.headerColor = ImageFileUtils.getColor(R.color.baseGray_bg);
        recyclerDecoration.headerPaint.setColor(recyclerDecoration.headerColor);
        recyclerDecoration.headerHeight = AppUtils.dpToPx(this, 25.0F);
        recyclerDecoration.dividerColor = ImageFileUtils.getColor(R.color.baseGray_bg);
        recyclerDecoration.dividerPaint.setColor(recyclerDecoration.dividerColor);
        recyclerDecoration.dividerHeight = AppUtils.dpToPx(this, 1.0F);
        recyclerDecoration.textColor = ImageFileUtils.getColor(R.color.baseBlack);
        recyclerDecoration.textPaint.setColor(recyclerDecoration.textColor);
        recyclerDecoration.textSize = AppUtils.spToPx(this, 12.0F);
        recyclerDecoration.textPaint.setTextSize(recyclerDecoration.textSize);
        recyclerDecoration.textPadding = AppUtils.dpToPx(this, 10.0F);

        // Only the extra value "grid" picks a three-column grid; a missing or other value gives a
        // vertical list. GridLayoutManager extends LinearLayoutManager, so rm, and the later casts
        // to LinearLayoutManager, work in both modes.
        String type = getIntent().getStringExtra("type");
        LinearLayoutManager rm;
        if (TextUtils.equals(type, "grid")) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            rm = gridLayoutManager;
            Objects.requireNonNull(recyclerView, "recyclerView not allow null");
            // section headers span the whole row in grid mode
            gridLayoutManager.setSpanSizeLookup(new GridSpanLookup(recyclerDecoration, gridLayoutManager.getSpanCount()));
        } else {
            rm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(rm);
        recyclerView.addItemDecoration(recyclerDecoration);

        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public ContactClickListener clickListener = new ContactClickListener();
            public ContactLongClickListener longClickListener = new ContactLongClickListener();

            @Override
            public int getItemCount() {
                return displayList.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder rw, int i) {
                ContactViewHolder vh = (ContactViewHolder) rw;
                vh.nameView.setText(displayList.get(i).name);
                vh.numberView.setText(displayList.get(i).number);
                // The adapter position is stored as the tag so the two shared listeners can look
                // up the row in displayList when they fire.
                vh.itemView.setTag(i);
                vh.itemView.setOnClickListener(clickListener);
                vh.itemView.setOnLongClickListener(longClickListener);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_city_item_recycler_view, viewGroup,
                        false);
                return new ContactViewHolder(itemView);
            }

            class ContactClickListener implements View.OnClickListener {
                @Override
                public void onClick(View view) {
                    selectedNickName = displayList.get((int) view.getTag()).name;
                    selectedName =displayList.get((int) view.getTag()).number;
                    Intent intent = new Intent();
                    intent.putExtra("userNickName", selectedNickName);
                    intent.putExtra("userName", selectedName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            class ContactLongClickListener implements View.OnLongClickListener {
                @Override
                public boolean onLongClick(View view) {
                    selectedNickName = displayList.get((int) view.getTag()).name;
                    selectedName =displayList.get((int) view.getTag()).number;
                    // On confirm, the entry whose key equals the row's number is removed from the
                    // account's file, then the list is rebuilt from what is left.
                    ConfirmDialog confirmDialog = new ConfirmDialog(context, new DialogCallback() {
                        @Override
                        public void onConfirm(Integer integer, Object data) {
                            String userID = selectedName;
                            SharedPreferences.Editor edit = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_ADDRESS_BOOKS_" + SessionManager.currentUser.account, MODE_PRIVATE).edit();
                            edit.remove(userID);
                            // commit writes synchronously, so the removal is stored before
                            // loadContacts rereads the file.
                            edit.commit();
                            loadContacts();
                            refreshList(displayList);
                        }

                        @Override
                        public void onCancel(Integer integer) {
                        }
                    });
                    confirmDialog.showWithTitle(getString(R.string.delete), null);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also run and finish the screen.
                    return true;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    /**
     * Rebuilds both lists from the account's preferences; it does not notify the adapter, so
     * callers follow it with refreshList. Each value is cast to String, so a non-string entry
     * would throw ClassCastException. Keys are unique, so one number can appear only once.
     */
    public final void loadContacts() {
        displayList = new ArrayList<>();
        allContacts.clear();
        PinyinConverter pinyinConverter = new PinyinConverter();
        // contacts are stored per user: key is the number, value the name
        SharedPreferences sp = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_ADDRESS_BOOKS_" + SessionManager.currentUser.account, MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        for (String key : all.keySet()) {
            // Entries with an empty number key are left out of the list.
            if (ActivityUtils.isEmpty(key)) continue;
            String name = (String) all.get(key);
            String number = key;
            // The converted letter drives the sort order, the section headers and the side bar
            // lookup.
            String letter = pinyinConverter.convert(name);
            allContacts.add(new ContactItem(name, number, letter));
        }

        Collections.sort(allContacts, new ContactComparator());
        displayList.addAll(allContacts);
    }

    public void refreshList(List<ContactItem> list) {
        // A null list becomes an empty one so getItemCount and the side bar loop never dereference
        // null.
        if(null==list)list=new ArrayList<>();
        displayList = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * The itemView field hides RecyclerView.ViewHolder.itemView and refers to the child with id
     * item; tags and click listeners are set on that child.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView numberView;
        public View itemView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.country_name);
            numberView = itemView.findViewById(R.id.country_number);
            this.itemView = itemView.findViewById(R.id.item);
        }
    }

    @Override
    public void initView() {
        recyclerView = findViewById(R.id.rv);
        dialogTextView = findViewById(R.id.country_dialog);
        sideBar = findViewById(R.id.country_sidebar);
        searchEditText = findViewById(R.id.country_et_search);
    }


    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.contacts);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnRight).setOnClickListener(this);
        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.addgroup_icon));
    }

    @Override
    public void loadData() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = searchEditText.getText().toString();
                if (str.length() > 0) {
                    // Search runs over allContacts, never over the currently filtered list, so
                    // each keystroke filters from the full set.
                    ArrayList<ContactItem> result = (ArrayList<ContactItem>) ContactSearch.search(str, allContacts);
                    refreshList(result);
                } else {
                    refreshList(allContacts);
                }
                // Every text change jumps back to the top, because old scroll positions do not
                // match the new list.
                recyclerView.scrollToPosition(0);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // '*' jumps to the top. Any other letter scans for the first row whose letter
                // starts with it once upper-cased, e.g. letters "a","b","b" and a touch on "B"
                // give position 1; position stays -1 when no row matches.
                char firstLetter = s.charAt(0);
                int position = firstLetter == '*' ? 0 : -1;
                if (firstLetter != '*') {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (displayList.get(i).letter.toUpperCase(Locale.CHINESE).charAt(0) == firstLetter) {
                            position = i;
                            break;
                        }
                    }
                }
                recyclerView.scrollToPosition(position);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back finishes without setting a result; the right button opens the add dialog.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnRight:
                addDialog = new AddContactDialog(context, new DialogCallback() {
                    @Override
                    public void onConfirm(Integer integer, Object data) {
                        // The dialog sends {text of nameEdit, text of numberEdit}, both trimmed.
                        // The first becomes the preferences key, which the list shows as the
                        // number, and the second becomes the stored value, shown as the name.
                        String[] results = (String[]) data;
                        // An empty second field is stored as "-", e.g. "1001" and "" give key
                        // "1001" and value "-". Saving an existing key replaces its value.
                        results[1]=ActivityUtils.isEmpty(results[1])?"-":results[1];
                        String userID = results[0];
                        String userName = results[1];
                        SharedPreferences.Editor edit = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_ADDRESS_BOOKS_" + SessionManager.currentUser.account, MODE_PRIVATE).edit();
                        edit.putString(userID, userName);
                        edit.commit();
                        // The keyboard is hidden before the list is rebuilt and shown again.
                        AppUtils.hideKeyboard(Activity_AddressBook.this);
                        loadContacts();
                        refreshList(displayList);
                    }

                    @Override
                    public void onCancel(Integer integer) {
                    }
                });
                addDialog.showWithTitle(getString(R.string.addContact), null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_address_book);
    }

    /**
     * Two-field dialog whose confirm button passes both trimmed texts to the callback and whose
     * cancel button calls onCancel, then closes itself either way.
     */
    public class AddContactDialog extends Dialog implements View.OnClickListener {
        public EditText nameEdit;
        public EditText numberEdit;
        public View confirmButton;
        public View cancelButton;
        public TextView titleView;
        public DialogCallback callback;

        /**
         * Passed to the callback on both buttons; show, showWithTitle and dismiss all set it to
         * null.
         */
        public Integer selectedId;

        public AddContactDialog(Context context, DialogCallback callback) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_address_book, null);
            titleView = view.findViewById(R.id.textTitle);
            confirmButton = view.findViewById(R.id.btnConfirm);
            cancelButton = view.findViewById(R.id.btnCancel);
            nameEdit = view.findViewById(R.id.editText1);
            numberEdit = view.findViewById(R.id.editText2);
            confirmButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            setContentView(view);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // -2 is WRAP_CONTENT for both sizes and gravity 17 is Gravity.CENTER, so the dialog is
            // as large as its content and centred.
            lp.width = -2;
            lp.height = -2;
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(lp);
            getWindow().setGravity(17);
            this.callback = callback;
        }

        public void showWithTitle(String title, Integer selectedId) {
            this.selectedId = null;
            titleView.setText(title);
            // Focus is requested on the first field and the keyboard is shown after a delay,
            // before the dialog appears.
            AppUtils.focusEditText(nameEdit);
            AppUtils.showKeyboardDelayed(getContext(), 300);
            super.show();
        }

        @Override
        public void dismiss() {
            selectedId = null;
            super.dismiss();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnConfirm:
                    if (callback != null)
                        callback.onConfirm(selectedId, new String[]{
                                StringHelper.getTrimmedText(nameEdit),
                                StringHelper.getTrimmedText(numberEdit),
                        });
                    break;
                case R.id.btnCancel:
                    if (callback != null) callback.onCancel(selectedId);
                    break;
                // Clicks from any other view return here without dismissing the dialog.
                default:
                    return;
            }
            // Reached after either button, so the dialog closes after its callback has run.
            dismiss();
        }

        @Override
        public void show() {
            selectedId = null;
            titleView.setText("");
            AppUtils.focusEditText(nameEdit);
            AppUtils.showKeyboardDelayed(getContext(), 300);
            super.show();
        }
    }

}
