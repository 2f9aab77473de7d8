package kd.fi.er.business.servicehelper.invoice;

/**
 * What an invoice of a trip order is for (field serviceitem of the invoice orders).
 */
public enum Serviceitem {

    /** the ticket or stay itself */
    TICKET("ticket"),
    /** the service fee of the supplier */
    SERVICE("service"),
    /** the itinerary of a flight */
    ITINERARY("itinerary");

    /**
     * This text is what goes into the serviceitem fields, so changing it changes what saved
     * invoices and relations hold.
     */
    private final String name;

    Serviceitem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
