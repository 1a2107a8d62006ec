/*
 * Sends lock commands through the shared LockResponseHandler by building a ChunkedPayload request
 * and passing it to the handler's gattManager queue. The constructor creates the handler when
 * LockResponseHandler.instance is null and then keeps that instance, so a LockCommander must be
 * built with a Context before any command. sendOperation queues a built request, while
 * buildOpenCommand returns the request's string form. setNeverExpirePassword pads a 4 to 12
 * character code into a fixed frame.
 */
package app.ble.gatt;

import android.content.Context;

import com.smartlockbluetoothlib.service.OperationLock;

import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.lock.util.StringHelper;

import java.util.Date;
import java.util.Objects;

public class LockCommander {

    public static LockCommander instance;
    public LockResponseHandler client;

    /**
     * The new handler object is not kept here; the code relies on its constructor to fill
     * LockResponseHandler.instance.
     */
    public LockCommander(Context context) {
        if (LockResponseHandler.instance == null) {
            new LockResponseHandler(context);
        }
        client = LockResponseHandler.instance;
    }

    public boolean sendOperation(String operation, OperationLock lockOp, Date startDate, Date endDate, Date tarDate,
            String oldP, String lockP, String newP, String permissions){
        ChunkedPayload logRequest = client.buildLogRequest(operation, lockOp, startDate, endDate, tarDate,
                oldP, lockP, newP, permissions);
        // Returns the result of enqueue.
        return client.gattManager.enqueue(logRequest);
    }

    public String buildOpenCommand(String operation, OperationLock lockOp, Date startDate, Date endDate, Date tarDate,
            String oldP, String lockP, String newP, String permissions){
        ChunkedPayload logRequest = client.buildLogRequest(operation, lockOp, startDate, endDate, tarDate,
                oldP, lockP, newP, permissions);
        return logRequest.toString();
    }

    /**
     * Returns false without sending for codes shorter than 4 or longer than 12; a null code
     * throws.
     */
    public boolean setNeverExpirePassword(String authCode) {
        boolean sended = false;

        Objects.requireNonNull(this.client);
        if (authCode.length() <= 12 && authCode.length() >= 4) {
            // pad the code to 12 characters with 'F'
            int leftNum = 12 - authCode.length();
            // Example: "1234" gives leftNum 8, the format gives "00000000", each 0 becomes F, and
            // the code becomes "1234FFFFFFFF". A 12-character code takes the empty branch.
            authCode = StringHelper.newBuilderWith(authCode)
                    .append(leftNum > 0 ? String.format("%0" + leftNum + "d", 0).replace("0", "F") : "").toString();

            ChunkedPayload authRequest = new ChunkedPayload(this.client, 0xff01);
            authRequest.timeout = 4000L;

            // The frame text is the fixed prefix, the padded code and the fixed suffix, 20
            // characters in all, which buildFrame then wraps.
            ChunkedPayload.setPlainPayload(authRequest, LockResponseHandler.buildFrame("0909" + authCode + "0000"));
            sended = this.client.gattManager.enqueue(authRequest);
        }

        return sended;
    }

}
