/*
 * Hands each candidate point that the reader finds while decoding to the viewfinder, appending it
 * to the view's possibleResultPoints.
 */
package lib.base.widget.scanner.overlay;

import com.base.widgets.zxing.view.ViewfinderView;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 把解码中找到的可能定位点交给扫描框。
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

    public final ViewfinderView viewfinderView;

    public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // Runs on whichever thread does the decoding.
        viewfinderView.possibleResultPoints.add(point);
    }
}
