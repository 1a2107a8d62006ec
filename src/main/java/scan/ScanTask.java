/*
 * Declares a Runnable whose run body is empty.
 */
package scan;

public class ScanTask implements Runnable {

    @Override
    public void run() {
    }

}
