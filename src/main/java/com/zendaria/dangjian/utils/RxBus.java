/*
 * Process-wide event bus on one serialized PublishProcessor. post reaches only current
 * subscribers, and register filters the stream by class. unregisterAll completes every stream and
 * swaps in a fresh bus, so later registrations need a new register call.
 */
package com.zendaria.dangjian.utils;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

public class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public synchronized <T> Flowable<T> register(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public synchronized void post(Object event) {
        bus.onNext(event);
    }

    public synchronized void unregisterAll() {
        bus.onComplete();
        bus = PublishProcessor.create().toSerialized();
    }
}
