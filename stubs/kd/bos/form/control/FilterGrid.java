// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;

/** A grid where a user builds a filter on an entity's fields. */
public class FilterGrid extends Control {
    /** What the filter grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    private String entityNumber;
    private List<String> filterFieldKeys;
    private final FilterGridState state = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        putProperty("entityNumber", entityNumber);
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
        putProperty("filterFieldKeys", keys);
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
