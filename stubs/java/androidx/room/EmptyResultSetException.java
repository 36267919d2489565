// Stand-in for androidx.room.EmptyResultSetException of room-rxjava2 (not served for room-runtime
// 2.6.1): thrown by a Single query that finds no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
  public EmptyResultSetException(String message) {
    super(message);
  }
}
