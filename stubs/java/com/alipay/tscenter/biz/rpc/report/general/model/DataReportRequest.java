// Stand-in for the security SDK's report model, which no registry serves: only the fields this app uses.
package com.alipay.tscenter.biz.rpc.report.general.model;

import java.util.Map;

public class DataReportRequest {
    public String bizType;
    public Map<String, String> bizData;
}
