package kd.sihc.soecadm.business.domain.appremreg.service;

/**
 * 任免登记操作服务
 */
public class AppRemRegOperateService {
}
