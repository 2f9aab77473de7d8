// Stand-in for the host platform: the type of base data (number and name fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    @Override
    protected void copyTo(EntityType copy) {
        super.copyTo(copy);
        ((BasedataEntityType) copy).numberProperty = numberProperty;
        ((BasedataEntityType) copy).nameProperty = nameProperty;
    }
}
