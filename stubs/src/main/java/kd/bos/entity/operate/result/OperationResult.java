// Stand-in for the platform: the result of an operation on several bills.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bills that succeeded (with their numbers) and the errors of those that failed; the
 * operation succeeds when there is no error.
 */
public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private int billCount;

    public List<IOperateInfo> getAllErrorOrValidateInfo() { return errors; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public Map<Object, String> getBillNos() { return billNos; }

    public int getBillCount() { return billCount; }

    public void setBillCount(int billCount) { this.billCount = billCount; }

    public boolean isSuccess() { return errors.isEmpty(); }
}
