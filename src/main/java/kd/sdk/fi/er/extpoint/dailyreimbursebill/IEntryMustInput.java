package kd.sdk.fi.er.extpoint.dailyreimbursebill;

public interface IEntryMustInput {
}
