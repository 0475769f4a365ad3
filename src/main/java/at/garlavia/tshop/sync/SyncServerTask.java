package at.garlavia.tshop.sync;

/** Placeholder until the own HTTP sync server is written (issue 12). */
public class SyncServerTask {
    public SyncServerTask(int port) {
    }

    public void start() {
    }

    public void stop() {
    }
}
