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
                // added to the count, which stays at Long.MAX_VALUE rather than overflowing.
                long r;
                do {
                    r = requested.get();
                } while (!requested.compareAndSet(r, r + n < 0 ? Long.MAX_VALUE : r + n));
                if (r == 0) {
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
        if (wip.getAndIncrement() != 0) {
            // A drain is running: the count left in wip makes it pass over the queue once more.
            return;
        }
        try {
            do {
                // A unit of demand is taken only for an item polled, so the count never drops
                // below the demand still open. With requested 2 and three queued items, two are
                // emitted and the third waits.
                Object v;
                while (requested.get() > 0 && (v = queue.poll()) != null) {
                    requested.decrementAndGet();
                    on.accept(child, v);
                }
            } while (wip.decrementAndGet() != 0);
        } catch (Throwable e) {
            // If on.accept throws, wip returns to zero so that a later call can drain again.
            wip.set(0);
            throw e;
        }
    }
}
