/*
 * Stand-in for the built-in printer service: the result callback of a job (e run result,
 * j raised exception, c print result, l returned string).
 */
package com.sunmi.peripheral.printer;

public interface e_2 {
    void e(boolean isSuccess);

    void j(int code, String msg);

    void c(int code, String msg);

    void l(String result);
}
