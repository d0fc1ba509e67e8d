/*
 * Callbacks a task reports through: received UDP bytes, status, send progress, Wi-Fi changes and
 * completion.
 */
package db;

/*
 * 任务回调：UDP数据、状态、进度、WIFI状态变化和结束
 * */
public interface TaskListener {

    void onData(byte[] data);

    void onStatus(int status);

    void onProgress(int sent, int total);

    void onWifiChanged(String action, int state);

    void onFinish();
}
