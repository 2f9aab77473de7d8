package kd.fi.er.common;

public class Recorder<T> {
}
