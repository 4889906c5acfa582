/*
 * Immutable pair of runtime flags for one process activity, read through isHidden and isEnable.
 */
package kd.sihc.soecadm.business.application.service.activity;

/**
 * 流程环节的运行时配置
 */
public class RuntimeActivityConf {

    /**
     * 环节在运行时流程中保留（其调查方式选项显示）
     */
    private final boolean hidden;

    /**
     * 环节必须执行（其调查方式选项勾选并锁定）
     */
    private final boolean enable;

    /**
     * Both flags are fixed here, and there are no setters.
     */
    public RuntimeActivityConf(boolean hidden, boolean enable) {
        this.hidden = hidden;
        this.enable = enable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEnable() {
        return enable;
    }
}
