// Stand-in for the platform: the level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning
}
