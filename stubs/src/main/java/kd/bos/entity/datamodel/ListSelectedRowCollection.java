// Stand-in for the platform: selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The rows selected in a list.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
