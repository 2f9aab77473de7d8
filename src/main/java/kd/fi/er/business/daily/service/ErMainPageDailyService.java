package kd.fi.er.business.daily.service;

/**
 * The service of the mobile main page of daily expenses, which its pages reach through their
 * view (getService): the company the user works in on the page.
 */
public class ErMainPageDailyService {

    private Long costCompanyId;

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
