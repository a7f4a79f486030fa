// Stand-in for the platform: a filter condition made of filter rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a filter, joined in order by their logic.
 */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
