/*
 * Bottom sheet offering camera capture or gallery pick, each started on the host's activity with
 * request codes 11001 and 11002. Every button closes the sheet, and the result arrives later
 * through that activity.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.base.ui.activity.ActivityHost;
import app.base.util.ImageFileUtils;

import com.base.main.activity.BaseActivity;
import com.metalwareplus.elock.R;

import java.io.File;

public class SelectPhotoDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Static so the camera file's path stays readable after this dialog is gone; each capture
     * overwrites it.
     */
    public static String photoPath;
    public ActivityHost host;

    public SelectPhotoDialog(ActivityHost host) {
        // The host must also be a BaseActivity, or this cast throws.
        super(((BaseActivity)host).context, R.style.LoadingDialog3, R.layout.dialog_a_select_photo);
        this.host = host;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            // Cancel does nothing but fall through to dismiss.
            case R.id.btnCancel:
                break;

            case R.id.btnMenu1: //拍照
			{
                Activity activity = host.getActivity();
                // Naming by current milliseconds gives each capture a fresh file in the cache
                // directory, whose parent is created first so the camera can write there.
                String fileName = System.currentTimeMillis() + ".temp";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(ImageFileUtils.cacheDir, fileName);
                file.getParentFile().mkdirs();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileUtils.toFileUri(file.getPath()));
                activity.startActivityForResult(intent, 11001);
                photoPath = file.getPath();
			}
				break;

            case R.id.btnMenu2: //从相册中选择
			{
				Activity activity = host.getActivity();
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, 11002);
			}
				break;

			default:
				return;
        }

		this.dismiss();
    }

    @Override
    public void initWindow() {
        setCancelable(true);
        // Back and outside touches close it too.
        setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().getAttributes().windowAnimations = R.style.animation;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btnMenu1).setOnClickListener(this);
        findViewById(R.id.btnMenu2).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }
}
