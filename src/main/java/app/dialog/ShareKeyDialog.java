/*
 * Asks the user for a text entry plus a country calling code and returns both to a DialogCallback.
 * It is built from an ActivityHost that must also be a BaseActivity, whose context it uses.
 * initViews fills the code box from the session's country code, or the default code when that one
 * is not in the map. Tapping the code starts a country picker through the host, and confirm sends
 * the code and the typed text with the pending id. showWithTitle records that id and raises the
 * keyboard, and dismiss clears it.
 */
package app.dialog;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.account.SessionManager;
import app.base.ui.activity.ActivityHost;
import app.base.util.AppUtils;
import app.lock.util.StringHelper;
import com.base.main.activity.BaseActivity;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.metalwareplus.elock.R;

public class ShareKeyDialog extends BaseDialog implements View.OnClickListener {

    public ActivityHost host;
    public Integer pendingId;

    public TextView titleText;
    public EditText inputEdit;
    public View confirmButton;
    public View cancelButton;
    public TextView countryText;

    public ShareKeyDialog(ActivityHost host, DialogCallback callback) {
        // The host is cast to BaseActivity to reach its context, so passing any other ActivityHost
        // throws ClassCastException.
        super(((BaseActivity) host).context, R.style.LoadingDialog, R.layout.dialog_share_key);
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void initViews() {
        titleText = findViewById(R.id.textTitle);
        inputEdit = (EditText) findViewById(R.id.editText);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);
        countryText = (TextView) findViewById(R.id.textArea);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        countryText.setOnClickListener(this);
        inputEdit.setText("");
        inputEdit.setHint("");
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // fall back to the other code when the session's country code is not in the known map
        String countryNumber = "+" + SessionManager.currentUser.countryCode;
        String countryName = SessionManager.getCountryCodeMap().get(countryNumber);
        if (countryName == null) {
            countryNumber = StringHelper.newBuilderWith("+").append(SessionManager.defaultCountryCode).toString();
        }
        countryText.setText(countryNumber);
    }

    @Override
    public void initWindow() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void showWithTitle(String title, Integer id) {
        // The id is kept until dismiss, so it reaches the callback from either button.
        pendingId = id;
        titleText.setText(title);
        super.show();
        // The edit box gets focus first, and then the keyboard is requested with a delay of 300
        // through AppUtils, after the dialog is already showing.
        AppUtils.focusEditText(inputEdit);
        AppUtils.showKeyboardDelayed(host.getContext(), 300);
    }

    @Override
    public void dismiss() {
        pendingId = null;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (callback != null) {
                    // Index 0 holds the code text, such as +44, and index 1 holds the typed text.
                    // The callback runs before dismiss because dismiss clears pendingId.
                    callback.onConfirm(pendingId, new String[]{countryText.getText().toString(), inputEdit.getText().toString()});
                }
                dismiss();
                break;
            case R.id.btnCancel:
                if (callback != null) {
                    callback.onCancel(pendingId);
                }
                dismiss();
                break;
            case R.id.textArea:
                // Request code 7777 goes to the host. The dialog is not dismissed, so it stays
                // open while the picker runs.
                host.startActivityForResult2(new Intent(), Activity_Country.class, 7777);
                break;
        }
    }

    @Override
    public void show() {
        // A plain show carries no id and starts with an empty title.
        pendingId = null;
        titleText.setText("");
        super.show();
        AppUtils.focusEditText(inputEdit);
        AppUtils.showKeyboardDelayed(host.getContext(), 300);
    }

}
