package kd.tmc.cdm.common.bean;

import java.io.Serializable;

/**
 * Base of the results of credit-limit calls.
 */
public class CreditLimitRpcResultBean implements Serializable {
}
