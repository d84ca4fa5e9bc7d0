/*
 * Moves printing off the caller's thread. print only puts the item on an unbounded queue. A single
 * daemon worker, started in the constructor, takes items in FIFO order and hands each to the
 * wrapped printer. Because the worker is a daemon, it does not keep the process alive.
 */
package com.tencent.tinylogsdk.file;

import com.tencent.tinylogsdk.printer.LogPrinter;
import com.tencent.tinylogsdk.log.LogItem;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncPrinter implements LogPrinter {

    private LogPrinter printer;
    private BlockingQueue<LogItem> queue;

    public AsyncPrinter(LogPrinter printer) {
        this.printer = printer;
        this.queue = new LinkedBlockingQueue<>();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker loops until interrupted. An exception from one item is printed and the loop
                // moves on to the next item.
                while (true) {
                    try {
                        LogItem log = queue.take();
                        dispatch(log);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before the worker exits, so the thread's
                        // interrupted status stays visible.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    private void dispatch(LogItem log) {
        // If the wrapped printer is null, every item is dropped.
        if (log != null && printer != null) {
            printer.print(log);
        }
    }

    @Override
    public void print(LogItem log) {
        // offer on a LinkedBlockingQueue with no capacity bound returns at once, so the logging
        // thread never waits on file output.
        queue.offer(log);
    }
}
