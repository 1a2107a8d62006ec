/*
 * Serialises items onto one background WorkerThread, created and started on the first enqueue,
 * which calls process for each item in queue order.
 */
package app.lock.protocol;

import java.util.LinkedList;
import java.util.Queue;

public abstract class QueuedWorker<E> {
    public Queue<E> queue = new LinkedList<>();
    public WorkerThread worker = null;

    public abstract void process(E e);

    /**
     * Returns false and drops the item once ten are queued; otherwise it offers under the worker's
     * monitor and notifies the thread if it is parked in wait.
     */
    public final synchronized boolean enqueue(E e) {
        if (this.worker == null) {
            this.worker = new WorkerThread(this, (byte) 0);
            new Thread(this.worker).start();
        }
        if (this.queue.size() < 10) {
            WorkerThread workerThread = this.worker;
            synchronized (workerThread.owner.worker) {
                this.queue.offer(e);
                if (workerThread.waiting) {
                    workerThread.running = true;
                    workerThread.waiting = false;
                    workerThread.owner.worker.notify();
                }
            }
            return true;
        }
        return false;
    }
}
