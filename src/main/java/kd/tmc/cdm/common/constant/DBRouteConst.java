package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * Database routes of the draft module.
 */
public class DBRouteConst {

    /**
     * Route named "tmc"; BotpHelper.saveRelation takes it to write links on that route.
     */
    public static final DBRoute TMC = new DBRoute("tmc");
}
