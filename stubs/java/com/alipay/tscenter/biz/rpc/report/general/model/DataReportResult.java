// Stand-in for the security SDK's report model, which no registry serves: only the fields this app uses.
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
    public boolean success;
    public String message;
}
