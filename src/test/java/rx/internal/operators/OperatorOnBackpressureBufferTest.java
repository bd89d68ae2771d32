package rx.internal.operators;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscriber;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;

/** The tree's own onBackpressureBuffer: queued items reach the child as it asks for them. */
public class OperatorOnBackpressureBufferTest {

    private static class Child extends Subscriber<Integer> {
        final List<Object> got = new ArrayList<Object>();

        @Override
        public void onStart() {
            request(1);
        }

        void more(long n) {
            request(n);
        }

        @Override
        public void onNext(Integer t) {
            got.add(t);
        }

        @Override
        public void onCompleted() {
            got.add("done");
        }

        @Override
        public void onError(Throwable e) {
            got.add(e);
        }
    }

    @Test
    public void unboundedRequestWhileDemandIsOpenDeliversEverything() {
        PublishSubject<Integer> source = PublishSubject.create();
        Child child = new Child();
        source.onBackpressureBuffer().subscribe(child);
        child.more(Long.MAX_VALUE); // the first item asked for has not come yet
        source.onNext(1);
        source.onNext(2);
        source.onNext(3);
        source.onCompleted();
        assertEquals(Arrays.<Object>asList(1, 2, 3, "done"), child.got);
    }
}
