/*
 * Checked exception that only passes its message to Exception.
 */
package com.mivavel.gf.net;

public class ServiceRulesException extends Exception {

    public ServiceRulesException(String detailMessage) {
        super(detailMessage);
    }
}
