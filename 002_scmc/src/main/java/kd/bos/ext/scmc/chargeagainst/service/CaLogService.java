/*
 * Holds the one CaLogVo passed at construction, so every user of this service writes to the same
 * log.
 */
package kd.bos.ext.scmc.chargeagainst.service;

import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;

/**
 * 冲销日志服务
 *
 */
public class CaLogService {

    private final CaLogVo caLogVo;

    public CaLogService(CaLogVo caLogVo) {
        this.caLogVo = caLogVo;
    }

    public CaLogVo getCaLogVo() {
        return caLogVo;
    }
}
