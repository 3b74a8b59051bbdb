// Stand-in for the host platform's transaction listener.
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
