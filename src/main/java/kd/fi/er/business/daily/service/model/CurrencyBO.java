package kd.fi.er.business.daily.service.model;

public class CurrencyBO {
}
