// Stand-in for the platform: an operation's error about one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private ErrorLevel level;
    private Object pkValue;
    private String message;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public ErrorLevel getLevel() { return level; }

    public void setLevel(ErrorLevel level) { this.level = level; }

    public Object getPkValue() { return pkValue; }

    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }

    @Override
    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }
}
