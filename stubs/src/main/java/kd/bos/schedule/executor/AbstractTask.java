package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's scheduled task: prints what the task reports and keeps the last
 * result map for the host to read. No one cancels a task here, so isStop stays false until
 * stop is called.
 */
public abstract class AbstractTask {

    private boolean stopped;

    private Map<String, Object> customData;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        System.out.println("进度：" + progress + "%" + (desc == null ? "" : " " + desc));
    }

    protected void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
        System.out.println("结果：" + customData);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
        throw new KDException("任务已停止");
    }
}
