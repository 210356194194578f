package com.garvevik.gong;

/**
 * A task meant to run again and again, such as the blinking of the time view. The screen only
 * creates one and never starts it, so nothing here schedules it.
 */
public class RepeatingTask {

    final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }
}
