// Stand-in for the host platform.
package kd.bos.form;

/** A view on a mobile device: knows the city it stands in when the device tells it. */
public interface IMobileView {
    Long getCurrentCityId();

    void setCurrentCityId(Long cityId);
}
