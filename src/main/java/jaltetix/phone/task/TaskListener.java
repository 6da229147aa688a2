/*
 * Callback the tasks invoke after a completed request with HTTP 200.
 */
package jaltetix.phone.task;

public interface TaskListener {
    /**
     * 事件完成
     */
    public void onComplete();
}
