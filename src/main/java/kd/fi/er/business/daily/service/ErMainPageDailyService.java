package kd.fi.er.business.daily.service;

/**
 * The service of the mobile main page of daily expenses, which its pages reach through their
 * view (getService).
 */
public class ErMainPageDailyService {
}
