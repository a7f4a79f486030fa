// Stand-in for the platform: filter of a list form.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * The filter a list form applies.
 */
public class ListFilterParameter {
    private QFilter filter;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
