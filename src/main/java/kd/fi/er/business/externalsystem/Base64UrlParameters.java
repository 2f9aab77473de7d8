package kd.fi.er.business.externalsystem;

public class Base64UrlParameters {
}
