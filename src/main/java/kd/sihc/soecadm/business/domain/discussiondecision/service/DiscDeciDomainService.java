package kd.sihc.soecadm.business.domain.discussiondecision.service;

/**
 * 讨论决定领域服务
 */
public class DiscDeciDomainService {
}
