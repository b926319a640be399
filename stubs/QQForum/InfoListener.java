/*
 * Stand-in for the community/ranking SDK's callback interface (the SDK is not served on Maven
 * Central). QQForum_2 calls notifyInfo(true) once its answer is ready.
 */
package QQForum;

public interface InfoListener {
    void notifyInfo(boolean ready);
}
