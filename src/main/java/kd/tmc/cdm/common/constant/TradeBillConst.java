package kd.tmc.cdm.common.constant;

import java.util.Set;

/**
 * Constants of the draft trade bill.
 */
public class TradeBillConst {

    /**
     * Operations after which a trade bill is compared with its saved state.
     */
    public static final Set<String> RELOAD_OP_KEYS = Set.of("save", "submit");
}
