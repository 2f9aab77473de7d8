package kd.fi.er.business.cache;

public class ErCloudFrameworkCache {
}
