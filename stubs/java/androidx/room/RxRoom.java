// Stand-in for androidx.room.RxRoom of room-rxjava2 (not served for room-runtime 2.6.1): only the
// members the program's Room code calls. Queries run when subscribed; a Flowable re-runs its query
// each time the invalidation tracker reports a change to one of its tables.
package androidx.room;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;
import java.util.concurrent.Callable;

public final class RxRoom {
  public static final Object NOTHING = new Object();

  private RxRoom() {
  }

  public static <T> Single<T> createSingle(final Callable<T> callable) {
    return Single.fromCallable(callable);
  }

  public static <T> Flowable<T> createFlowable(final RoomDatabase database, final boolean inTransaction,
      final String[] tableNames, final Callable<T> callable) {
    return Flowable.create(emitter -> {
      final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
        @Override
        public void onInvalidated(Set<String> tables) {
          if (!emitter.isCancelled()) {
            emitter.onNext(NOTHING);
          }
        }
      };
      database.getInvalidationTracker().addObserver(observer);
      emitter.setDisposable(Disposables.fromAction(() -> database.getInvalidationTracker().removeObserver(observer)));
      emitter.onNext(NOTHING);
    }, BackpressureStrategy.LATEST)
        .subscribeOn(Schedulers.from(database.getQueryExecutor()))
        .map(ignored -> callable.call());
  }
}
