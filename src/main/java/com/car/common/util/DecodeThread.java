package com.car.common.util;

import java.util.LinkedList;

/** One worker thread that runs its queued tasks in order. */
public class DecodeThread extends Thread {
    private final LinkedList<DecodeTask> tasks = new LinkedList<>();
    private DecodeTask current;
    private boolean quit;

    public DecodeThread(String name) {
        super(name);
        setDaemon(true);
    }

    public void setMinPriority(int priority) {
        setPriority(priority);
    }

    public void setMaxPriority(int priority) {
        setPriority(Math.max(getPriority(), priority));
    }

    public synchronized void addTask(DecodeTask task) {
        tasks.add(task);
        notifyAll();
    }

    public synchronized boolean hasTask(DecodeTask task) {
        for (DecodeTask t : tasks) {
            if (t == task || (task instanceof QueueTask && ((QueueTask) task).isSameTask(t))) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearTasks() {
        tasks.clear();
        if (current != null) {
            current.cancel();
        }
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }

    public void stopDecoding() {
        clearTasks();
        quit();
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                while (!quit && tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (quit) {
                    return;
                }
                current = tasks.removeFirst();
            }
            current.execute();
            synchronized (this) {
                current = null;
            }
        }
    }
}
