/*
 * Manages the access cards stored on one Bluetooth door lock. The card list is cached per account
 * and lock in SharedPreferences and shown in a ListView whose header holds the add and sync menu.
 * A select mode allows several cards to be deleted at once. Every lock operation goes through
 * CardOperator. If no lock is connected, it records the operation in pendingOp, scans for the lock
 * with a five-second timeout, and replays the operation from onWriteResult once connected. The
 * lock's replies (onCardAdded, onCardDeleted, onQueryCard) rebuild the in-memory list, persist it
 * with DeviceUtils.saveCards and refresh the adapter.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.model.lock.LockTask;
import app.dialog.DateTimePickerDialog;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.ble.gatt.LockCommander;
import app.ble.model.TextPair;

import com.alibaba.fastjson.JSON;
import com.drasalin.elock.bean.Card;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The selection and card state lives in public fields shared by the click listener, CardOperator,
 * CardAdapter and MoreSettingDialog. All of them read and replace cards directly, so code that
 * swaps the list must call adapter.notifyDataSetChanged afterwards.
 */
public class BT_Activity_Device_Card extends MyBaseActivity {
    public static final int DEFAULT_FLAG = 0;
    public View actionBarNormal;
    public View actionBarSelect;
    public ListView listView;
    public CardAdapter adapter;
    /**
     * Combines the date pattern resource with the app's time pattern. It formats both the effect
     * date in the add form and each row's effect time.
     */
    public SimpleDateFormat dateFormat =
        new SimpleDateFormat(getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
    /**
     * One listener dispatches every button in the activity by view id, including the back button,
     * which routes through the overridden finish().
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnRight) {
                cardOperator.enterSelectMode();
            } else if (id == R.id.btnCancel) {
                setSelectMode(false);
            } else if (id == R.id.btnSelectAll) {
                // An empty list returns early, so the select-all label and counter stay unchanged.
                if (cards.size() == 0)
                    return;
                // Toggles between all and none. With 3 cards and 1 selected, all 3 become
                // selected. With 3 of 3 selected, the queue is emptied.
                if (selectedCards.size() != cards.size()) {
                    selectedCards.clear();
                    for (Card p : cards)
                        selectedCards.add(p);
                } else {
                    selectedCards.clear();
                }
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            } else if (id == R.id.btnSynFinger) {
                cardOperator.syncCards();
            } else if (id == R.id.btnDelete) {
                cardOperator.deleteSelectedCard();
            } else if (id == R.id.btnAddFinger) {
                // Opens the add-card form and hides the settings button. finish() reverses both
                // while the form is visible.
                rightButton.setVisibility(View.INVISIBLE);
                addFingerView.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                // Defaults the effect time to five years ahead with minutes, seconds and millis
                // zeroed, so 14:37 now becomes 14:00 five years later. This matches the hour-only
                // picker (minute picker disabled) and the yyMMddHH card time format.
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 5);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long timeInMillis = calendar.getTime().getTime();
                // The tag holds the effect time as a boxed Long. The casts when opening the picker
                // and when adding the card depend on this type, and so does the picker callback
                // that replaces it.
                effectDateText.setTag(calendar.getTime().getTime());
                effectDateText.setText(dateFormat.format(timeInMillis));
                usernameEdit.setText("");
                AppUtils.focusEditText(usernameEdit);
                AppUtils.showKeyboardDelayed(context, 300);
            } else if (id == R.id.textEffectDate) {
                // Passes the current time plus the form's chosen time, read back from the tag.
                datePicker.setDateTime(System.currentTimeMillis(), (long) effectDateText.getTag());
                datePicker.showWithTitle(getString(R.string.selectEffectDate), null);
            } else if (id == R.id.btnStartFinger) {
                // A blank name after trimming aborts silently. The new Card has no card number,
                // which is the only case in which addCard sends a command.
                String username = usernameEdit.getText().toString().trim();
                if (ActivityUtils.isEmpty(username))
                    return;
                AppUtils.hideKeyboard(BT_Activity_Device_Card.this);
                Card card = new Card();
                card.setUsername(username);
                cardOperator.addCard(card, (long) effectDateText.getTag());
            }
        }
    };
    public View fingerMenuView;
    /**
     * When true, rows show checkboxes, the select action bar replaces the normal one, and row
     * long-press is ignored.
     */
    public boolean selectMode = false;
    public TextView selectSizeText;
    public TextView selectAllButton;
    public View addFingerButton, syncFingerButton, deleteButton;
    public View rightButton;
    public int animDuration = 300;
    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {

        }

        @Override public void onAnimationEnd(Animator animation) {

        }

        @Override public void onAnimationCancel(Animator animation) {

        }

        @Override public void onAnimationRepeat(Animator animation) {

        }
    };
    public View addFingerView;
    public TextView effectDateText;
    public EditText usernameEdit;
    public List<Card> cards = new ArrayList<>();
    public LockControlHandler bleManager = LockControlHandler.getInstance();
    /**
     * Set only on the UI thread, from onDeviceFound's runnable. Cleared by the failure, read, sent
     * and disconnect callbacks, so the next operation scans again.
     */
    public boolean connected = false;
    /**
     * A FIFO of cards to delete. deleteSelectedCard removes one per lock round trip.
     */
    public Queue<Card> selectedCards = new LinkedList<>();
    /**
     * Created with the activity, so its handler is bound to the thread that constructs the
     * activity.
     */
    public CardOperator cardOperator = new CardOperator();
    public Map<String, Object> deviceInfo;
    public DateTimePickerDialog datePicker;
    /**
     * Measured lazily on the first animated mode switch, because the header has no height before
     * layout.
     */
    public int fingerMenuHeight;
    public TextView titleView;

    /**
     * Back works in two stages. The first press closes an open add form. Only a press with the
     * form hidden disconnects Bluetooth and really finishes.
     */
    @Override public void finish() {
        if (addFingerView.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.VISIBLE);
            addFingerView.setVisibility(View.GONE);
        } else {
            bleManager.disconnect();
            super.finish();
        }
    }

    /**
     * Loads the cached cards for this lock. setSelectMode then sorts them and, on this first call,
     * creates the adapter, so listView must already be set up by initView.
     */
    @Override public void initData() {
        addFingerView.setVisibility(View.GONE);
        String doorLockID = deviceInfo.get("eq_id").toString();
        LockTask cardFeature = DeviceUtils.cardFeature;
        // The preferences file is per logged-in account and keyed by the lock's eq_id. An unknown
        // lock falls back to "[]" and yields an empty, mutable list.
        SharedPreferences preferences = MyBaseApplication.instance2
                .getSharedPreferences("GKLOCK_CARD_" + SessionManager.currentUser.account, Context.MODE_PRIVATE);
        String cardJson = preferences.getString(doorLockID, "[]");
        List<Card> cards = new ArrayList<>(Arrays.asList(JSON.parseObject(cardJson, Card[].class)));
        this.cards = cards;
        setSelectMode(false);
        datePicker = new DateTimePickerDialog(context, new DialogCallback() {
            // showWithTitle passes a null index from the add form and a row position from the
            // settings dialog. An index at or past the list size is dropped.
            @Override public void onConfirm(Integer i, Object o) {
                if (i != null && i >= BT_Activity_Device_Card.this.cards.size())
                    return;
                // Only the add form's picker (null index) writes the picked time into the effect
                // date text and its Long tag.
                if (i == null) {
                    effectDateText.setText(dateFormat.format(o));
                    effectDateText.setTag(o);
                }
            }

            @Override public void onCancel(Integer i) {

            }
        });
        datePicker.disableMinutePicker();
        datePicker.datePicker.setMaxDate(2808573839999L);
    }

    @Override public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        titleView = findViewById(R.id.textActionbarTitle);
        // The title shows eq_name, or eq_id when the name is missing or empty.
        titleView.setText(
                (deviceInfo.get("eq_name") == null || deviceInfo.get("eq_name").toString().isEmpty()
                        ? deviceInfo.get("eq_id") : deviceInfo.get("eq_name")).toString());
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        rightButton = findViewById(R.id.btnRight);
        rightButton.setOnClickListener(clickListener);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is looked up by the eq_id intent extra. If it is unknown, the caller gets a
        // deviceNotFount flag and the activity ends before init, so no views or data are set up.
        deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if (deviceInfo == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        init(this, R.layout.activity_device_card);
    }

    @Override public void initView() {
        listView = findViewById(R.id.list);
        // The header holds the add and sync menu and scrolls with the list. It is added before
        // setSelectMode attaches the adapter, and it shifts every row's list position by one.
        View header = View.inflate(context, R.layout.activity_device_card_title, null);
        listView.addHeaderView(header);
        fingerMenuView = header.findViewById(R.id.viewFingerMenu);
        addFingerButton = header.findViewById(R.id.btnAddFinger);
        syncFingerButton = header.findViewById(R.id.btnSynFinger);
        deleteButton = findViewById(R.id.btnDelete);
        selectSizeText = findViewById(R.id.textSelectSize);
        actionBarNormal = findViewById(R.id.actionBar1);
        actionBarSelect = findViewById(R.id.actionBar2);
        selectAllButton = findViewById(R.id.btnSelectAll);
        addFingerView = findViewById(R.id.viewAddFinger);
        effectDateText = findViewById(R.id.textEffectDate);
        usernameEdit = findViewById(R.id.editUsername);
    }

    @Override public void loadData() {
        findViewById(R.id.btnCancel).setOnClickListener(clickListener);
        selectAllButton.setOnClickListener(clickListener);
        addFingerButton.setOnClickListener(clickListener);
        syncFingerButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        // Long press on delete wipes every card on the lock.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                cardOperator.clearAllCards();
                return true;
            }
        });
        effectDateText.setOnClickListener(clickListener);
        findViewById(R.id.btnStartFinger).setOnClickListener(clickListener);
    }

    /**
     * Does nothing outside select mode. With an empty list, 0 equals 0, so the button reads
     * deselect-all.
     */
    public void updateSelectionUi() {
        if (selectMode) {
            selectSizeText.setText(String.format(getString(R.string.selected), selectedCards.size(), cards.size()));
            selectAllButton.setText(
                    (selectedCards.size() == cards.size()) ? R.string.deselectAll : R.string.selectAll);
        }
    }

    /**
     * Every mode switch clears the selection and re-sorts cards using Card's own ordering.
     */
    public void setSelectMode(boolean startSelect) {
        this.selectMode = startSelect;
        this.selectedCards.clear();
        Collections.sort(cards);
        if (adapter == null) {
            adapter = new CardAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            // On later calls, the delete bar slides in over 150 ms (half of animDuration) or out
            // by its own height over 450 ms. The finger menu is hidden during selection and the
            // list padding is reset when leaving it.
            if (fingerMenuHeight == 0) {
                fingerMenuHeight = fingerMenuView.getHeight();
            }
            deleteButton.animate().translationY(startSelect ? 0 : deleteButton.getHeight()).setDuration((int) (animDuration * (
                    startSelect ? 0.5 : 1.5))).setListener(animatorListener);
            if (!startSelect) {
                fingerMenuView.setVisibility(View.VISIBLE);
                listView.setPadding(0, 0, 0, 0);
            } else {
                fingerMenuView.setVisibility(View.GONE);
            }
        }
        actionBarNormal.setVisibility(startSelect ? View.GONE : View.VISIBLE);
        actionBarSelect.setVisibility(startSelect ? View.VISIBLE : View.GONE);
        updateSelectionUi();
    }

    /**
     * Both the lock callback and the command dispatcher. The private constants double as Handler
     * message codes and pendingOp values. A pendingOp of 0 means no operation is waiting.
     */
    public class CardOperator extends LockCallback {
        /**
         * card and effectTime keep addCard's arguments so onWriteResult can replay the call after
         * connecting, and so onCardAdded can read the username.
         */
        public Card card;
        public Long effectTime;
        public int pendingOp = 0;
        /**
         * The card whose delete command is in flight. onCardDeleted removes exactly this object
         * from cards.
         */
        public Card deletingCard;
        private final int NOT_FOUND = 1;
        private final int ENTER_SELECT = 2;
        private final int ADD_CARD = 3;
        private final int DELETE_CARD = 5;
        private final int CLEAR_CARDS = 6;
        private final int SYNC_CARDS = 7;

        /**
         * Receives the operation codes that public methods post when not connected. Each one
         * starts a scan with cardOperator as the callback and arms a NOT_FOUND message five
         * seconds later. If Bluetooth is off, nothing is recorded or scheduled.
         */
        public Handler handler = new Handler() {
            @Override public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case CLEAR_CARDS:
                    case ENTER_SELECT:
                    case ADD_CARD:
                    case DELETE_CARD:
                    case SYNC_CARDS:
                        if (bleManager.checkBluetoothEnabled(BT_Activity_Device_Card.this)) {
                            pendingOp = msg.what;
                            pageHelper.showLoading(getString(R.string.connecting));
                            bleManager.startScan(BT_Activity_Device_Card.this, cardOperator);
                            handler.sendEmptyMessageDelayed(NOT_FOUND, 5000);
                        }
                        break;
                    // Fires only if onDeviceFound did not remove it in time. It drops the pending
                    // operation so a later write result does not replay it.
                    case NOT_FOUND:
                        pendingOp = 0;
                        getOuter().bleManager.disconnect();
                        pageHelper.hideLoading();
                        BT_Activity_Device_Card.this.showToast(R.string.deviceNotFind);
                        break;
                }
            }
        };
        /**
         * Parses the eight-digit time strings the lock reports with card numbers into epoch
         * millis.
         */
        public SimpleDateFormat cardTimeFormat = new SimpleDateFormat("yyMMddHH");

        final BT_Activity_Device_Card getOuter() {
            return BT_Activity_Device_Card.this;
        }

        /**
         * Selection mode is only opened while connected. Otherwise it connects first, and
         * onWriteResult calls this again.
         */
        public void enterSelectMode() {
            if (connected) {
                setSelectMode(true);
            } else {
                handler.sendEmptyMessage(ENTER_SELECT);
            }
        }

        /**
         * Sends the query command with the lock's eq_c_id as its payload. The reply arrives in
         * onQueryCard.
         */
        public void syncCards() {
            if (connected) {
                pageHelper.showLoading(getString(R.string.synchronizing));
                pendingOp = SYNC_CARDS;
                String lockId = deviceInfo.get("eq_c_id").toString();
                LockCommander commander = LockControlHandler.manager;
                ChunkedPayload command = new ChunkedPayload(commander.client, 18);
                ChunkedPayload.setEncodedPayload(command, lockId);
                commander.client.gattManager.enqueue(command);
            } else {
                handler.sendEmptyMessage(SYNC_CARDS);
            }
        }

        /**
         * Ignores cards that already have a number. The payload is eq_c_id followed by the effect
         * date in LockResponseHandler.FORMAT3, with a 4000 ms command timeout. The lock's reply
         * comes back through onCardAdded.
         */
        public void addCard(Card card, Long effectTime) {
            this.card = card;
            this.effectTime = effectTime;
            if (card.getCardNo() == null) {
                if (connected) {
                    pageHelper.showLoading(getString(R.string.adding));
                    pendingOp = ADD_CARD;
                    Date date = new Date(this.effectTime);
                    String lockId = deviceInfo.get("eq_c_id").toString();
                    LockCommander commander = LockControlHandler.manager;
                    ChunkedPayload command = new ChunkedPayload(commander.client, 16);
                    ChunkedPayload.setEncodedPayload(command, lockId + LockResponseHandler.FORMAT3.format(date));
                    command.timeout = 4000L;
                    commander.client.gattManager.enqueue(command);
                } else {
                    handler.sendEmptyMessage(ADD_CARD);
                }
            }
        }

        /**
         * pendingOp is set to CLEAR_CARDS here so onCardDeleted can tell a full wipe from a single
         * deletion.
         */
        public void clearAllCards() {
            if (connected) {
                pageHelper.showLoading(getString(R.string.deleting));
                pendingOp = CLEAR_CARDS;
                String lockId = deviceInfo.get("eq_c_id").toString();
                LockCommander commander = LockControlHandler.manager;
                // no card number: delete every card on the lock
                commander.client.gattManager.enqueue(commander.client.deleteCardCommand(lockId, null));
            } else {
                handler.sendEmptyMessage(CLEAR_CARDS);
            }
        }

        /**
         * Sends one deletion per call. onCardDeleted calls this again after each success, so three
         * selected cards produce three sequential commands, and a fourth call finds the queue
         * empty and just hides the loading view.
         */
        public void deleteSelectedCard() {
            updateSelectionUi();
            if (connected) {
                deletingCard = selectedCards.poll();
                if (deletingCard != null) {
                    pageHelper.showLoading(getString(R.string.deleting));
                    pendingOp = DELETE_CARD;
                    String lockId = deviceInfo.get("eq_c_id").toString();
                    String cardNo = deletingCard.getCardNo();
                    LockCommander commander = LockControlHandler.manager;
                    commander.client.gattManager.enqueue(commander.client.deleteCardCommand(lockId, cardNo));
                } else {
                    pageHelper.hideLoading();
                }
            } else {
                handler.sendEmptyMessage(DELETE_CARD);
            }
        }

        /**
         * Matches the lock by its advertised name equal to eq_id, and ignores it once connected.
         * Cancelling NOT_FOUND here stops the timeout from tearing down the connection that
         * follows.
         */
        @Override public synchronized void onDeviceFound(String deviceId, String deviceName) {
            if (connected || deviceName == null ||
                !deviceName.equals(deviceInfo.get("eq_id").toString()))
                return;
            handler.removeMessages(NOT_FOUND);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    connected = true;
                    bleManager.setCallback(deviceId, cardOperator);
                }
            });
        }

        @Override public void onConnectFailed(int code, String msg) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    connected = false;
                    pageHelper.hideLoading();
                    BT_Activity_Device_Card.this.showToast(R.string.connectOnFail);
                }
            });
        }

        /**
         * After connecting, the write result replays the recorded operation. Now that connected is
         * true, each method takes its send branch and sets pendingOp itself.
         */
        @Override public void onWriteResult(String charHex, String data) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    pageHelper.hideLoading();
                    switch (pendingOp) {
                        case ENTER_SELECT:
                            cardOperator.enterSelectMode();
                            break;
                        case ADD_CARD:
                            cardOperator.addCard(card, effectTime);
                            break;
                        case DELETE_CARD:
                            cardOperator.deleteSelectedCard();
                            break;
                        case SYNC_CARDS:
                            cardOperator.syncCards();
                            break;
                        case CLEAR_CARDS:
                            cardOperator.clearAllCards();
                            break;
                    }
                }
            });
        }

        /**
         * Reads and sent-command notifications both mark the link as dropped, so the next
         * operation rescans.
         */
        @Override public void onReadResult(String charHex, String data) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    connected = false;
                    pageHelper.hideLoading();
                }
            });
        }

        @Override public void onCommandSent(String charHex, String data) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    connected = false;
                    pageHelper.hideLoading();
                }
            });
        }

        /**
         * Any disconnect also tears down the manager and shows a generic error toast.
         */
        @Override public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    connected = false;
                    pageHelper.hideLoading();
                    bleManager.disconnect();
                    BT_Activity_Device_Card.this.showToast(R.string.unknownError);
                }
            });
        }

        /**
         * Codes 0 and 1 count as success. Any other code disconnects and reports the error.
         */
        @Override public void onCardAdded(int code, TextPair p) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    pageHelper.hideLoading();
                    if (code != 0 && code != 1) {
                        bleManager.disconnect();
                        showErrorMessage(code);
                    } else if (p != null) {
                        rightButton.setVisibility(View.VISIBLE);
                        addFingerView.setVisibility(View.GONE);
                        // The new card goes to the front. It uses the number reported by the lock,
                        // the name typed in the form, the parsed effect time and the current time
                        // as creation time.
                        List<Card> newCards = new ArrayList<>();
                        try {
                            newCards.add(new Card(p.first, card.getUsername(),
                                cardTimeFormat.parse(p.second).getTime(), System.currentTimeMillis()));
                            newCards.addAll(cards);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            BT_Activity_Device_Card.this.showToast(R.string.unknownError);
                            return;
                        }
                        cards = newCards;
                        DeviceUtils.saveCards(deviceInfo, cards);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Code 0 is success. A full wipe empties both the selection and the list in one step. A
         * single deletion removes deletingCard and asks for the next queued card.
         */
        @Override public void onCardDeleted(int code) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (code == 0) {
                        if (pendingOp == CLEAR_CARDS) {
                            // clear cards
                            getOuter().selectedCards.clear();
                            updateSelectionUi();
                            cards.clear();
                            DeviceUtils.saveCards(deviceInfo, cards);
                            adapter.notifyDataSetChanged();
                            pageHelper.hideLoading();
                        } else {
                            if (deletingCard != null) {
                                // remove selected card
                                getOuter().cards.remove(deletingCard);
                                DeviceUtils.saveCards(deviceInfo, cards);
                                adapter.notifyDataSetChanged();
                            }
                            deleteSelectedCard();
                        }
                    } else {
                        pageHelper.hideLoading();
                        bleManager.disconnect();
                        adapter.notifyDataSetChanged();
                        showErrorMessage(code);
                    }
                }
            });
        }

        /**
         * Rebuilds the list from the lock's report. Each reported card starts as unnamed, but if
         * cards already holds an equal card (by indexOf), its username and creation time carry
         * over. Cards missing from the report are dropped.
         */
        @Override public void onQueryCard(int code, List<TextPair> cardList) {
            super.onQueryCard(code, cardList);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (code != 0 && code != 1) {
                        pageHelper.hideLoading();
                        bleManager.disconnect();
                        showErrorMessage(code);
                    } else if (cardList != null) {
                        List<Card> newCards = new ArrayList<>();
                        int newCardCount = 0;
                        int total = 0;
                        for (TextPair p : cardList) {
                            total++;
                            try {
                                Card card = new Card(
                                    p.first,
                                    BT_Activity_Device_Card.this.getString(R.string.unnamed),
                                    cardTimeFormat.parse(p.second).getTime(),
                                    System.currentTimeMillis()
                                );

                                // The comparison relies on Card's equals, which is what lets a
                                // synced card keep its local name.
                                int oldCardIndex = cards.indexOf(card);
                                if (oldCardIndex != -1) {
                                    card.setUsername(cards.get(oldCardIndex).getUsername());
                                    card.setCreateTime(cards.get(oldCardIndex).getCreateTime());
                                } else {
                                    newCardCount++;
                                }
                                newCards.add(card);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                pageHelper.hideLoading();
                                BT_Activity_Device_Card.this.showToast(R.string.dataSynFail);
                                return;
                            }
                        }
                        // For example, if the lock reports 4 cards and 3 were already known, the
                        // toast shows a total of 4 and 1 new.
                        String msg =
                            String.format(getString(R.string.syncFingerprintInfo), total, newCardCount);
                        MyBaseApplication.instance2.showToastText(msg);
                        cards = newCards;
                        DeviceUtils.saveCards(deviceInfo, cards);
                        pageHelper.hideLoading();
                        Collections.sort(cards);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * A bottom sheet with per-card actions. position must be set before show(), and the adapter's
     * long-click does this. The reset-date action is hidden.
     */
    public class MoreSettingDialog extends Dialog implements View.OnClickListener {
        public View renameButton, resetDateButton;
        public Integer position;

        public MoreSettingDialog(Context context, DialogCallback callback) {
            super(context, R.style.LoadingDialog);
            View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_more_setting_finger, null);
            renameButton = dialogView.findViewById(R.id.btnRename);
            resetDateButton = dialogView.findViewById(R.id.resetEffectDate);
            renameButton.setOnClickListener(this);
            resetDateButton.setOnClickListener(this);
            resetDateButton.setVisibility(View.GONE);
            dialogView.findViewById(R.id.btnCancel).setOnClickListener(this);
            getWindow().getAttributes().windowAnimations = R.style.animation;
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setContentView(dialogView);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(lp);
            getWindow().setGravity(Gravity.BOTTOM);
        }

        @Override public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnCancel) {
                // Calls Dialog's dismiss directly. The override below adds nothing.
                MoreSettingDialog.super.dismiss();
            } else if (id == R.id.btnRename) {
                MoreSettingDialog.super.dismiss();
                // The rename dialog returns the index passed to showWithTitle. A blank trimmed
                // name leaves the card unchanged.
                EditTextDialog dialog = new EditTextDialog(context, new DialogCallback() {
                    @Override public void onConfirm(Integer i, Object o) {
                        String val = ((String) o).trim();
                        if (!ActivityUtils.isEmpty(val)) {
                            cards.get(i).setUsername(val);
                            DeviceUtils.saveCards(deviceInfo, cards);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override public void onCancel(Integer i) {

                    }
                });
                dialog.setInput(cards.get(position).getUsername(), "");
                dialog.showWithTitle(getString(R.string.rename), position);
                AppUtils.focusEditText(dialog.inputView);
                AppUtils.showKeyboardDelayed(context, 300);
            } else if (id == R.id.resetEffectDate) {
                MoreSettingDialog.super.dismiss();
                datePicker.setDateTime(System.currentTimeMillis(), cards.get(position).getEffectTime());
                datePicker.showWithTitle(getString(R.string.selectEffectDate), position);
            }
        }

        @Override public void dismiss() {
            super.dismiss();
        }
    }

    /**
     * Created once on the first long-press and reused, with only position changing.
     */
    public MoreSettingDialog settingDialog;

    /**
     * Every row's box view shares this adapter as its click and long-click listener. The row
     * position is passed through the view's tag.
     */
    public class CardAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
        public LayoutInflater inflater = LayoutInflater.from(context);

        @Override public int getCount() {
            return cards.size();
        }

        @Override public Object getItem(int position) {
            return cards.get(position);
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_device_card_adapter, null);
                holder = new ViewHolder();
                holder.passwordText = convertView.findViewById(R.id.textPassword);
                holder.typeText = convertView.findViewById(R.id.textType);
                holder.timeText = convertView.findViewById(R.id.textTime);
                holder.checkBox = convertView.findViewById(cn.smssdk.R.id.checkbox);
                holder.boxView = convertView.findViewById(R.id.viewBox);
                convertView.setTag(holder);
                holder.boxView.setOnClickListener(this);
                holder.boxView.setOnLongClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position tag is refreshed on every bind because recycled rows move to other
            // positions.
            holder.boxView.setTag(position);
            Card card = cards.get(position);
            holder.passwordText.setText(card.getUsername());
            holder.typeText.setText(card.getCardNo());
            holder.timeText.setText(dateFormat.format(card.getEffectTime()));
            holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setImageDrawable(ImageFileUtils.getDrawable(
                    selectedCards.contains(card) ? R.drawable.checkbox2 : R.drawable.checkbox1));
            return convertView;
        }

        @Override public void onClick(View v) {
            if (selectMode) {
                int pos = (int) v.getTag();
                // Toggles membership in the delete queue. Removing a card keeps the order of the
                // others.
                boolean selected = selectedCards.contains(cards.get(pos));
                if (!selected) {
                    selectedCards.add(cards.get(pos));
                } else {
                    selectedCards.remove(cards.get(pos));
                }
                selected = !selected;
                // Adds one to skip the header row and maps the position to a visible child. Only
                // that row's checkbox is redrawn, instead of the whole adapter being notified.
                int p = (listView.getHeaderViewsCount() >= 0) ? (pos + 1) : pos;
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                if (p >= first && p <= last) {
                    View convertView = listView.getChildAt(p - first);
                    ImageView checkbox = convertView.findViewById(cn.smssdk.R.id.checkbox);
                    checkbox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                    checkbox.setImageDrawable(
                            ImageFileUtils.getDrawable(selected ? R.drawable.checkbox2 : R.drawable.checkbox1));
                }
                updateSelectionUi();
            }
        }

        @Override public boolean onLongClick(View v) {
            // Outside select mode, a long-press opens the settings sheet for that row. In select
            // mode it does nothing.
            if (!selectMode) {
                if (settingDialog == null) {
                    settingDialog = new MoreSettingDialog(context, null);
                }
                int position = (int) v.getTag();
                settingDialog.position = position;
                settingDialog.show();
            }
            return false;
        }

        public final class ViewHolder {
            public TextView passwordText, timeText, typeText;
            public ImageView checkBox;
            public View boxView;
        }
    }
}
