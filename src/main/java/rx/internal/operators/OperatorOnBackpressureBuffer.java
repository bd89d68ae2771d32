/*
 * Buffers every upstream notification in an unbounded concurrent queue and releases them to the
 * child only as the child requests them. The child's producer and the upstream subscriber both
 * call pollQueue. They share three values made per subscription: the queue, a wip counter that
 * lets one caller drain at a time, and the outstanding request count.
 */
package rx.internal.operators;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Producer;
import rx.Subscriber;

public class OperatorOnBackpressureBuffer<T> implements Observable.Operator<T, T> {

    private final NotificationLite<T> on = NotificationLite.instance();

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {

        final Queue<Object> queue = new ConcurrentLinkedQueue<Object>();
        final AtomicLong wip = new AtomicLong();
        final AtomicLong requested = new AtomicLong();

        child.setProducer(new Producer() {

            @Override
            public void request(long n) {
                // A drain starts only when demand rises from zero. Otherwise the amount is just
                // added to the count.
                if (requested.getAndAdd(n) == 0) {
                    pollQueue(wip, requested, queue, child);
                }
            }

        });

        Subscriber<T> parent = new Subscriber<T>() {

            @Override
            public void onCompleted() {
                // Completion and errors are queued like values, so they reach the child only after
                // every earlier item.
                queue.offer(on.completed());
                pollQueue(wip, requested, queue, child);
            }

            @Override
            public void onError(Throwable e) {
                queue.offer(on.error(e));
                pollQueue(wip, requested, queue, child);
            }

            @Override
            public void onNext(T t) {
                queue.offer(on.next(t));
                pollQueue(wip, requested, queue, child);
            }
        };
        // Unsubscribing the child therefore also unsubscribes this upstream subscriber.
        child.add(parent);
        return parent;
    }

    private void pollQueue(AtomicLong wip, AtomicLong requested, Queue<Object> queue, Subscriber<? super T> child) {
        if (requested.get() <= 0) {
            return;
        }
        try {
            if (wip.getAndIncrement() == 0) {
                // Each pass takes one unit of demand before polling. With requested 2 and three
                // queued items, two are emitted, and the third decrement sees 0 and leaves -1,
                // which the increment after the loop restores to 0.
                while (requested.getAndDecrement() != 0) {
                    Object v = queue.poll();
                    if (v == null) {
                        // When the queue is empty, the unit taken for this pass is given back, so
                        // the demand remains for later items.
                        requested.incrementAndGet();
                        return;
                    } else {
                        on.accept(child, v);
                    }
                }
                requested.incrementAndGet();
            }
        } finally {
            // This runs even if on.accept throws, so wip always returns to its previous value.
            wip.decrementAndGet();
        }
    }
}
