/*
 * Base for the app's dialogs: the constructor inflates a layout, runs the subclass's window setup
 * and then its view setup, and only then installs the layout as content.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseDialog extends Dialog {

    public DialogCallback callback;
    public Context context;
    public View contentView;

    public BaseDialog(Context context, int style, int layoutId) {
        super(context, style);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        initWindow();
        // Runs inside the super constructor, so subclass fields with initializers are reassigned
        // after this, and callback is still null here.
        initViews();
        setContentView(contentView);
    }

    /**
     * Searches contentView directly, which is what lets initViews find views before setContentView
     * runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final <T extends View> T findViewById(int id) {
        return (T) contentView.findViewById(id);
    }

    public abstract void initWindow();
    public abstract void initViews();
}
