package kd.fi.er.formplugin.invoicecloud.mergerule;

public class ShowUserDefineFilterCustomParaBO {
}
