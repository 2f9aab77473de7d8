package kd.fi.er.formplugin.entryimport.service;

public class EntryImportServiceFactory {
}
