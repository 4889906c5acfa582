// Stand-in for the platform's message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    void setMessage(String message);
}
