// Stand-in for the treasury base module: base of bank-interface requests.
package kd.tmc.fbp.webapi.ebentity;

import java.io.Serializable;

/**
 * Base class of requests sent to the bank interface.
 */
public class EBRequest implements Serializable {
}
