package kd.fi.er.formplugin.entryimport;

public class ParsedRow {
}
