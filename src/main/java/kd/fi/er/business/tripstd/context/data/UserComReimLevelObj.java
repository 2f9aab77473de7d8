package kd.fi.er.business.tripstd.context.data;

public class UserComReimLevelObj {
}
