// Stand-in for the treasury base module: the bill status of its bills.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
