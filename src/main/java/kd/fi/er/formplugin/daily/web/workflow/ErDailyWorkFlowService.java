package kd.fi.er.formplugin.daily.web.workflow;

public class ErDailyWorkFlowService {
}
