package kd.fi.er.formplugin.invoicecloud.mergerule;

/**
 * What the user-defined filter page returns (as JSON): the filter as readable text and as the
 * JSON of its FilterCondition.
 */
public class UserDefineFilterReturnBO {

    /**
     * Property names are the JSON keys the filter page returns, read by fastjson.
     */
    private String desc;
    private String filterConJson;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilterConJson() {
        return filterConJson;
    }

    public void setFilterConJson(String filterConJson) {
        this.filterConJson = filterConJson;
    }
}
