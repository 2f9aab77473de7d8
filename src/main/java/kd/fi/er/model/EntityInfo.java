package kd.fi.er.model;

public class EntityInfo {
}
