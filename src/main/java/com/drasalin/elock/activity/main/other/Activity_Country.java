/*
 * Lets the user pick a country or region and returns its name and code to the caller. initData
 * turns SessionManager's country code map into items with a pinyin-derived letter, sorts them, and
 * sets up the section decoration, the list or grid layout and the adapter. loadData then wires the
 * search box, which filters the full list, and the letter side bar, which scrolls to the first
 * matching row. Tapping a row sets RESULT_OK with "countryName" and "countryNumber" extras and
 * finishes. initView must have found the views before initData and loadData use them.
 */
package com.drasalin.elock.activity.main.other;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.SessionManager;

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
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Activity_Country extends MyBaseActivity {
    public RecyclerView recyclerView;
    public TextView dialogTextView;
    public SideBar sideBar;
    public EditText searchEditText;
    public RecyclerView.Adapter adapter;
    public List<ContactItem> displayList = new ArrayList<>();
    /**
     * Full sorted country list; the search filters from it, and an empty search shows it directly.
     */
    public List<ContactItem> allCountries = new ArrayList<>();

    @Override
    public void initData() {
        sideBar.setTextView(dialogTextView);
        allCountries.clear();
        displayList.clear();
        PinyinConverter pinyinConverter = new PinyinConverter();
        // Each map key is the code shown in the number column and its value is the display name;
        // the value is cast to String.
        for (String key : SessionManager.getCountryCodeMap().keySet()) {
            String name = (String) SessionManager.getCountryCodeMap().get(key);
            String number = key;
            // The letter sets the sort order, the section header text and what the side bar
            // matches against.
            String letter = pinyinConverter.convert(name);
            allCountries.add(new ContactItem(name, number, letter));
        }
        Collections.sort(allCountries, new ContactComparator());
        displayList.addAll(allCountries);
        SectionNameProvider sectionNameProvider = new SectionNameProvider() {
            @Override
            public String getSectionName(int position) {
                // Positions outside displayList give null rather than throwing.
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

        // Only the extra "grid" selects a three-column grid; otherwise rows are a vertical list.
        // Both are LinearLayoutManager instances, which the later casts rely on.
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
            public CountryClickListener clickListener = new CountryClickListener();

            @Override
            public int getItemCount() {
                return displayList.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder rw, int i) {
                CountryViewHolder vh = (CountryViewHolder) rw;
                vh.nameView.setText(displayList.get(i).name);
                vh.numberView.setText(displayList.get(i).number);
                // The bound position is kept as the tag so the shared click listener can find the
                // row in displayList.
                vh.itemView.setTag(i);
                vh.itemView.setOnClickListener(clickListener);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_city_item_recycler_view, viewGroup,
                        false);
                return new CountryViewHolder(itemView);
            }

            class CountryClickListener implements View.OnClickListener {
                @Override
                public void onClick(View view) {
                    // The row's name and code go back to the caller, and the screen closes.
                    Intent intent = new Intent();
                    String name = displayList.get((int) view.getTag()).name;
                    String number = displayList.get((int) view.getTag()).number;
                    intent.putExtra("countryName", name);
                    intent.putExtra("countryNumber", number);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    /**
     * The itemView field hides the base class's itemView and refers to the child with id item,
     * which receives the tag and listener.
     */
    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView numberView;
        public View itemView;

        public CountryViewHolder(View itemView) {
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
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.countryRegion);
        // Back closes the screen without setting a result.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
                    // Filtering always starts from allCountries, so deleting characters widens the
                    // results again.
                    ArrayList<ContactItem> result = (ArrayList<ContactItem>) ContactSearch.search(str, allCountries);
                    displayList = result;
                } else {
                    displayList = allCountries == null ? new ArrayList<ContactItem>() : allCountries;
                }
                // Unlike the address book, this watcher replaces displayList itself and notifies
                // the adapter directly.
                adapter.notifyDataSetChanged();
                // The view returns to the top after each change, since the list contents have
                // changed.
                recyclerView.scrollToPosition(0);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // '*' goes to the top; otherwise the first row whose upper-cased letter starts
                // with the touched character is chosen, e.g. letters "a","c" and "C" give 1.
                // Without a match the position stays -1.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_city);
    }

}
