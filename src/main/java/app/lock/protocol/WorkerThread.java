/*
 * Runs the QueuedWorker loop while holding the worker's monitor: it polls the queue, calls process
 * for each item, and after an empty poll marks itself idle so the next pass waits until enqueue
 * sets running, clears waiting and notifies. Exceptions from process are printed and the loop
 * carries on while running stays true.
 */
package app.lock.protocol;

public final class WorkerThread implements Runnable {
    public final QueuedWorker owner;
    public boolean idle;
    public boolean running;
    public boolean waiting;

    public WorkerThread(QueuedWorker owner, byte b) {
        this.owner = owner;
        this.running = true;
        this.idle = false;
        this.waiting = false;
    }

    @Override
    public final void run() {
        synchronized (owner.worker) {
            while (this.running) {
                try {
                    if (this.idle) {
                        this.waiting = true;
                        owner.worker.wait();
                        this.waiting = false;
                    }
                    Object poll = owner.queue.poll();
                    if (poll != null) {
                        this.idle = false;
                        owner.process(poll);
                    } else {
                        this.idle = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
