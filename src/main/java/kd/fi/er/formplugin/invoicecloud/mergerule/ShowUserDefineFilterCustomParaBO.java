package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.List;

/**
 * What the user-defined filter page is opened with (passed as JSON): the entity whose fields the
 * filter uses, the fields offered, and the filter already defined (JSON of a FilterCondition).
 */
public class ShowUserDefineFilterCustomParaBO {

    /**
     * fastjson reads and writes these through the getters and setters, so renaming a property
     * changes the JSON key the filter page expects.
     */
    private String entityName;
    private String filterValue;
    private List<String> fields;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
