package com.garvevik.gong;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on each call, so PendingIntents do not replace each other. */
public final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
